/*
 * Holds one test's readings, keyed by uid, test_created_on and did: temperature, humidity and
 * value at baseline and at the end, plus three optional extra readings. The nine-argument
 * constructor leaves the optional readings null, while the twelve-argument one boxes them into
 * Float. The two getters return the baseline and final readings as new three-element arrays in the
 * same order.
 */
package com.prirovo.healthcare.DataTypes;

import com.google.gson.annotations.Expose;

public class MetaData {



    @Expose
    public int uid;
    @Expose
    public long test_created_on;
    @Expose
    public int did;
    @Expose
    public float base_temperature, base_humidity, base_value, final_temperature, final_humidity, final_value;
    /**
     * Boxed Float so that null can mark a reading that was never supplied.
     */
    @Expose
    public Float elbow_val, on_duration, reva;

    public MetaData(int uid, long test_created_on, int did, float base_temperature, float base_humidity, float base_value, float final_temperature, float final_humidity, float final_value) {
        this.uid = uid;
        this.test_created_on = test_created_on;
        this.did = did;
        this.base_temperature = base_temperature;
        this.base_humidity = base_humidity;
        this.base_value = base_value;
        this.final_temperature = final_temperature;
        this.final_humidity = final_humidity;
        this.final_value = final_value;
        this.elbow_val = null;
        this.on_duration = null;
        this.reva = null;
    }

    public MetaData(int uid, long test_created_on, int did, float base_temperature, float base_humidity, float base_value, float final_temperature, float final_humidity, float final_value, float elbow_val, float on_duration, float reva) {
        this.uid = uid;
        this.test_created_on = test_created_on;
        this.did = did;
        this.base_temperature = base_temperature;
        this.base_humidity = base_humidity;
        this.base_value = base_value;
        this.final_temperature = final_temperature;
        this.final_humidity = final_humidity;
        this.final_value = final_value;
        this.elbow_val = elbow_val;
        this.on_duration = on_duration;
        this.reva = reva;
    }

    public float[] getBaselineValues() {
        // Index 0 is temperature, 1 humidity and 2 value; getFinalValues uses the same order.
        return new float[]{base_temperature, base_humidity, base_value};
    }

    public float[] getFinalValues() {
        return new float[]{final_temperature, final_humidity, final_value};
    }

    @Override
    public String toString() {
        // Prints only uid and did, none of the readings.
        return "uid="+uid+", did="+did;
    }
}
