/*
 * Records one attempt at a test linked to a challenge, with device, software versions, score and
 * status flags. A Gson instance built with excludeFieldsWithoutExposeAnnotation serializes only
 * the fields marked @Expose. The status flags and sensor_conv_id are left out of such output. The
 * longer constructor chains to the shorter one and then sets the two H2 values and sensor_conv_id.
 */
package com.prirovo.healthcare.DataTypes;

import com.google.gson.annotations.Expose;

public class Test {
    public static final int META_DATA_DURATION = 1;
    public static final int META_DATA_F_SCORE = 2;

    /*********************************************************************************************
     * The user attempted to take a certain test                                                 *
     *********************************************************************************************/
    @Expose
    public int uid;

    @Expose
    public long challenge_created_on;

    @Expose
    public long test_created_on;

    @Expose
    public float duration;

    @Expose
    public int ctid;

    @Expose
    public int did; //Device ID

    @Expose
    public String phone_OS;

    @Expose
    public String app_version;

    @Expose
    public String FW_version;

    @Expose
    public String title;

    @Expose
    public String description;

    @Expose
    public float f_score;

    /**
     * Starts at -1 and stays there when the shorter constructor is used; only the longer
     * constructor sets the two H2 fields.
     */
    @Expose
    public double h2_ppm_no_abc = -1;

    @Expose
    public double h2_ppm_with_abc = -1;


    public int is_practice;
    public int is_failed;
    public int is_suspected_failed;
    public int is_cancelled;

    /**
     * Left at 0 by the shorter constructor.
     */
    public int sensor_conv_id;

    //Getter
    public float getFScore(){
        return this.f_score;
    }

    //displayed as the title
    public String toString(){
        // Returns title, so any list or adapter that calls toString shows the test's title; a null
        // title gives null.
        return this.title;
    }

    //The standard based constructor
    public Test(int uid, long challenge_created_on, long test_created_on, float duration, int ctid, int did, String phone_OS, String app_version, String FW_version, String title, String description, float f_score, int is_practice, int is_failed, int is_suspected_failed, int is_cancelled) {
        this.uid = uid;
        this.challenge_created_on = challenge_created_on;
        this.test_created_on = test_created_on;
        this.duration = duration;
        this.ctid = ctid;
        this.did = did;
        this.phone_OS = phone_OS;
        this.app_version = app_version;
        this.FW_version = FW_version;
        this.title = title;
        this.description = description;
        this.f_score = f_score;
        this.is_practice = is_practice;
        this.is_failed = is_failed;
        this.is_suspected_failed = is_suspected_failed;
        this.is_cancelled = is_cancelled;
    }

    //constructor that also sets the H2 values and the sensor conversion id
    public Test(int uid, long challenge_created_on, long test_created_on, float duration, int ctid, int did, String phone_OS, String app_version, String FW_version, String title, String description, float f_score, int is_practice, int is_failed, int is_suspected_failed, int is_cancelled, double h2_ppm_no_abc, double h2_ppm_with_abc, int sensor_conv_id) {
        this(uid, challenge_created_on, test_created_on, duration, ctid, did, phone_OS, app_version, FW_version, title, description, f_score, is_practice, is_failed, is_suspected_failed, is_cancelled);
        this.h2_ppm_no_abc = h2_ppm_no_abc;
        this.h2_ppm_with_abc = h2_ppm_with_abc;
        this.sensor_conv_id = sensor_conv_id;
    }
}
