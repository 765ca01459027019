/*
 * Holds one sleep score for a user, with the time the record was created and the time the score
 * pertains to.
 */
package com.prirovo.healthcare.DataTypes;

public class SleepScore {
    public int uid;
    public long created_on;
    public long pertains_to;
    public float sleep_score;

    public SleepScore(int uid, long created_on, long pertains_to, float sleep_score) {
        this.uid = uid;
        this.created_on = created_on;
        this.pertains_to = pertains_to;
        this.sleep_score = sleep_score;
    }
}
