/*
 * Holds one immutable preference value attached to a clinician request, stored as a string and
 * read back as a boolean or an integer on demand. ClinicianRequest scans its list of these by
 * cp_id and uses the typed getters, falling back to its own defaults when they return null.
 */
package com.prirovo.healthcare.DataTypes;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

public final class ClinicianPref {
    private final int ptid;
    private final int stfid;
    private final int cp_id;
    private final String description;
    private final int data_type;
    private final long set_on;
    private final int cr_id;
    private final String val;

    /**
     * Both strings must be non-null; Intrinsics throws a NullPointerException for a null argument
     * before any field is set.
     */
    public ClinicianPref(int ptid, int stfid, int cp_id, String description, int data_type, long set_on, int cr_id, String val) {
        Intrinsics.checkNotNullParameter(description, "description");
        Intrinsics.checkNotNullParameter(val, "val");
        this.ptid = ptid;
        this.stfid = stfid;
        this.cp_id = cp_id;
        this.description = description;
        this.data_type = data_type;
        this.set_on = set_on;
        this.cr_id = cr_id;
        this.val = val;
    }

    /**
     * Matches only the exact spellings listed, case-sensitively, so "TRUE" or " true" gives null
     * rather than a boolean, and callers treat null as unset.
     */
    public final Boolean getValTypeBool() {
        if (Intrinsics.areEqual(this.val, "True") || Intrinsics.areEqual(this.val, "t") || Intrinsics.areEqual(this.val, "1") || Intrinsics.areEqual(this.val, "true")) {
            return Boolean.TRUE;
        } else {
            if (Intrinsics.areEqual(this.val, "False") || Intrinsics.areEqual(this.val, "f") || Intrinsics.areEqual(this.val, "0") || Intrinsics.areEqual(this.val, "false")) {
                return Boolean.FALSE;
            } else {
                return null;
            }
        }
    }

    /**
     * Parses val as a decimal int: "-3" gives -3, while "1.5", "abc" or a number beyond int range
     * gives null.
     */
    public final Integer getValTypeInt() {
        return StringsKt.toIntOrNull(this.val);
    }

    public final int getCp_id() {
        return cp_id;
    }

    public final int getCr_id() {
        return cr_id;
    }

    public final int getData_type() {
        return data_type;
    }

    public final String getDescription() {
        return description;
    }

    public final int getPtid() {
        return ptid;
    }

    public final long getSet_on() {
        return set_on;
    }

    public final int getStfid() {
        return stfid;
    }

    public final String getVal() {
        return val;
    }
}
