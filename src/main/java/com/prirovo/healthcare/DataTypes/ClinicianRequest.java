/*
 * Represents a clinician request with its attached list of ClinicianPref values, and exposes typed
 * settings by scanning that list for a given cp_id. Each lookup takes the first pref with the
 * matching cp_id and converts its string value through the pref's typed getter. It yields null
 * when the pref is missing or its value does not parse, and the overloads that take a default turn
 * that null into the default. The pref list is the only mutable state; setCl_pref_vals replaces
 * it, and every later lookup reads the new list.
 */
package com.prirovo.healthcare.DataTypes;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ClinicianRequest {
    private final int cr_id;
    private final long created_on;
    private final int cr_type;
    private final String cr_extra;
    private final int stfid;
    private final int status;
    private List<ClinicianPref> cl_pref_vals;

    public ClinicianRequest(int cr_id, long created_on, int cr_type, String cr_extra, int stfid, int status, List<ClinicianPref> cl_pref_vals) {
        Intrinsics.checkNotNullParameter(cr_extra, "cr_extra");
        Intrinsics.checkNotNullParameter(cl_pref_vals, "cl_pref_vals");
        this.cr_id = cr_id;
        this.created_on = created_on;
        this.cr_type = cr_type;
        this.cr_extra = cr_extra;
        this.stfid = stfid;
        this.status = status;
        this.cl_pref_vals = cl_pref_vals;
    }

    /**
     * Falls back to defaultValue both when no cp_id 2 pref exists and when its value does not
     * parse, e.g. val "abc" with default 30 gives 30.
     */
    public final int getBreathTestInterval(int defaultValue) {
        Integer breathTestInterval = getBreathTestInterval();
        return breathTestInterval != null ? breathTestInterval : defaultValue;
    }

    /**
     * Linear scan that stops at the first cp_id 2 entry, so later duplicates are ignored and an
     * empty list gives null.
     */
    public final Integer getBreathTestInterval() {
        Object val;
        Iterator it = cl_pref_vals.iterator();
        while (true) {
            if (it.hasNext()) {
                val = it.next();
                if (((ClinicianPref) val).getCp_id() == 2) {
                    break;
                }
            } else {
                val = null;
                break;
            }
        }
        ClinicianPref pref = (ClinicianPref) val;
        Integer valTypeInt = pref != null ?
            pref.getValTypeInt() : null;
        return valTypeInt != null ? valTypeInt : null;
    }

    /**
     * Same fallback as getBreathTestInterval(int), but reads the cp_id 1 pref instead.
     */
    public final int getChallengeDuration(int defaultValue) {
        Integer challengeDuration = getChallengeDuration();
        return challengeDuration != null ? challengeDuration : defaultValue;
    }

    public final Integer getChallengeDuration() {
        Object val;
        Iterator it = cl_pref_vals.iterator();
        while (true) {
            if (it.hasNext()) {
                val = it.next();
                // The first pref with cp_id 1 wins, as in the other lookups.
                if (((ClinicianPref) val).getCp_id() == 1) {
                    break;
                }
            } else {
                val = null;
                break;
            }
        }
        ClinicianPref pref = (ClinicianPref) val;
        Integer valTypeInt = pref != null ? pref.getValTypeInt() : null;
        return valTypeInt != null ? valTypeInt : null;
    }

    /**
     * Returns the same cr_extra string as getCr_extra.
     */
    public final String getChallengeTitle() {
        return this.cr_extra;
    }

    public final List<ClinicianPref> getCl_pref_vals() {
        return this.cl_pref_vals;
    }

    public final String getCr_extra() {
        return this.cr_extra;
    }

    public final int getCr_id() {
        return this.cr_id;
    }

    public final int getCr_type() {
        return this.cr_type;
    }

    public final long getCreated_on() {
        return this.created_on;
    }

    /**
     * Any status below 2 counts as pending, so 0 and 1 are pending and 2 or higher is not.
     */
    public final boolean getIsPending() {
        return this.status < 2;
    }

    /**
     * Returns defaultValue if the cp_id 3 pref is absent or its text is not one of the spellings
     * ClinicianPref accepts; "yes", for example, falls back.
     */
    public final boolean getEndEarlyOnTwoSuccessivePositive(boolean defaultValue) {
        Boolean endEarlyOnTwoSuccessivePositive = getEndEarlyOnTwoSuccessivePositive();
        return endEarlyOnTwoSuccessivePositive != null ? endEarlyOnTwoSuccessivePositive : defaultValue;
    }

    /**
     * Same first-match scan as the integer lookups, but reads the value through getValTypeBool.
     */
    public final Boolean getEndEarlyOnTwoSuccessivePositive() {
        Object val;
        Iterator it = cl_pref_vals.iterator();
        while (true) {
            if (it.hasNext()) {
                val = it.next();
                if (((ClinicianPref) val).getCp_id() == 3) {
                    break;
                }
            } else {
                val = null;
                break;
            }
        }
        ClinicianPref pref = (ClinicianPref) val;
        Boolean valTypeBool = pref != null ?
            pref.getValTypeBool() : null;
        return valTypeBool != null ? valTypeBool : null;
    }

    public final int getStatus() {
        return this.status;
    }

    public final int getStfid() {
        return this.stfid;
    }

    /**
     * Replaces the whole list; the new list must be non-null, and all later lookups scan it.
     */
    public final void setCl_pref_vals(List<ClinicianPref> list) {
        Intrinsics.checkNotNullParameter(list, "<set-?>");
        this.cl_pref_vals = list;
    }
}
