/*
 * Mutable record of one exhalation that carries the ids uid, seid and did, plus its own creation
 * time and its session's. The first constructor leaves duration and f_score at 0; the second sets
 * them too.
 */
package com.prirovo.healthcare.DataTypes;

public class Exhalation {

    public int uid;
    public int seid;
    public int did;
    public long session_created_on;
    public long exhalation_created_on;
    public float duration;
    public float f_score;

    /**
     * Bit flags 1 and 2 that can be OR-ed into one mask; both together give 3.
     */
    public static final int META_DATA_DURATION = 1;
    public static final int META_DATA_F_SCORE = 1 << 1;

    public Exhalation(int uid, long created_on, long exhalation_created_on, int seid, int did) {

        this.uid = uid;
        this.session_created_on = created_on;
        this.exhalation_created_on = exhalation_created_on;
        this.seid = seid;
        this.did = did;

    }

    public Exhalation(int uid, long created_on, long exhalation_created_on, int seid, int did, float duration, float f_score) {

        this.uid = uid;
        this.session_created_on = created_on;
        this.exhalation_created_on = exhalation_created_on;
        this.seid = seid;
        this.did = did;
        this.duration = duration;
        this.f_score = f_score;

    }


}
