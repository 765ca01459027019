/*
 * Mutable record of one device: its ids, customer, color, name, uuid, batch and version. It also
 * holds calibration readings for two sensors at zero gas and at several hydrogen and methane
 * levels. isENS classifies the device from two of those readings.
 */
package com.prirovo.healthcare.DataTypes;

public class Device {

    public int device_id;
    public long created_on;
    public int customer_id;
    public int color_id;
    public String name;
    public String uuid;
    public int batch;
    public int version;

    public float s1_zero_gas;
    public float s2_zero_gas;

    public float s1_h2_10;
    public float s2_h2_10;

    public float s1_h2_50;
    public float s2_h2_50;

    public float s1_h2_100;

    public float s1_ch4_10;
    public float s2_ch4_10;

    public float s1_ch4_50;
    public float s2_ch4_50;

    /**
     * The argument order differs from the field order: s1_h2_100 comes last, after the methane
     * values, so callers must pass it in that position.
     */
    public Device(int did, long created_on, int cid, int col_id, String name, String uuid, int batch, int version,
                  float s1_zero_gas, float s2_zero_gas,
                  float s1_h10, float s2_h10,
                  float s1_h50, float s2_h50,
                  float s1_ch4_10, float s2_ch4_10,
                  float s1_ch4_50, float s2_ch4_50, float s1_h2_100) {

        device_id = did;
        this.created_on = created_on;
        customer_id = cid;
        color_id = col_id;
        this.name = name;
        this.uuid = uuid;
        this.batch = batch;
        this.version = version;

        this.s1_zero_gas = s1_zero_gas;
        this.s2_zero_gas = s2_zero_gas;

        s1_h2_10 = s1_h10;
        s2_h2_10 = s2_h10;

        s1_h2_50 = s1_h50;
        s2_h2_50 = s2_h50;

        this.s1_ch4_10 = s1_ch4_10;
        this.s2_ch4_10 = s2_ch4_10;

        this.s1_ch4_50 = s1_ch4_50;
        this.s2_ch4_50 = s2_ch4_50;

        this.s1_h2_100 = s1_h2_100;

    }

    /**
     * An ENS sensor reports hydrogen on its own scale (EnsH2Value), so its sensor 1 carries no zero-gas or 50 ppm
     * calibration.
     */
    public boolean isENS() {
        // Exact float equality: both readings must be 0.0, and any nonzero value in either gives
        // false.
        return s1_zero_gas == 0 && s1_h2_50 == 0;
    }
}
