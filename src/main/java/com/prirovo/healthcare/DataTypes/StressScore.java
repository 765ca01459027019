/*
 * Holds one stress score for a user, with the time the record was created and the time the score
 * pertains to.
 */
package com.prirovo.healthcare.DataTypes;

public class StressScore {
    public int uid;
        public long created_on;
        public long pertains_to;
        public float stress_score;

    public StressScore(int uid, long created_on, long pertains_to, float stress_score) {
        this.uid = uid;
        this.created_on = created_on;
        this.pertains_to = pertains_to;
        this.stress_score = stress_score;
    }
}
