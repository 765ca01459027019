/*
 * Mutable value record for one feature value keyed by test time, did, sensor and fp_id, with an
 * optional sid. Equality and hashing cover all six fields, so two instances match only when every
 * field agrees, including whether sid is null or set.
 */
package com.prirovo.healthcare.DataTypes;

import java.util.Objects;

public class FeatureValue {

    public long test_created_on;
    public Integer sid;
    public int did;
    public final int sensor_id;
    public final int fp_id;
    public float val;

    public FeatureValue(long test_created_on, int sid, int did, int sensor_id, int fp_id, float val) {
        this.test_created_on = test_created_on;
        this.sid = sid;
        this.did = did;
        this.sensor_id = sensor_id;
        this.fp_id = fp_id;
        this.val = val;
    }

    /**
     * Leaves sid null, so an instance built this way never equals one built with a sid.
     */
    public FeatureValue(long test_created_on, int did, int sensor_id, int fp_id, float val) {
        this.test_created_on = test_created_on;
        this.sid = null;
        this.did = did;
        this.sensor_id = sensor_id;
        this.fp_id = fp_id;
        this.val = val;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FeatureValue that = (FeatureValue) o;
        // Float.compare makes NaN equal NaN and keeps 0.0 and -0.0 apart, which agrees with the
        // Float hash that Objects.hash uses.
        return did == that.did && sensor_id == that.sensor_id && test_created_on == that.test_created_on && fp_id == that.fp_id && (this.sid == null && that.sid == null || this.sid != null && that.sid != null && sid.intValue() == that.sid.intValue()) && Float.compare(that.val, val) == 0;
    }

    /**
     * Reads the mutable public fields, so an instance must not be changed while it is held in a
     * hash-based set or used as a map key.
     */
    @Override
    public int hashCode() {
        return Objects.hash(test_created_on, sid, did, sensor_id, fp_id, val);
    }
}
