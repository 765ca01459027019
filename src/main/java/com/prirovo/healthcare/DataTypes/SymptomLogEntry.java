/*
 * Stores one logged symptom score: who logged it, when it was logged, when it was felt, and which
 * symptom it refers to by that symptom's creation time.
 */
package com.prirovo.healthcare.DataTypes;

public class SymptomLogEntry {
    public int uid;             //user id
    public long created_on;     //date of entry
    public long pertains_to;    //date that the user experienced this
    public long symptom_label_created_on;
    public float symptom_score;

    public SymptomLogEntry(int uid, long created_on, long pertains_to, long symptom_label_created_on, float symptom_score) {
        this.uid = uid;
        this.created_on = created_on;
        this.pertains_to = pertains_to;
        this.symptom_label_created_on = symptom_label_created_on;
        this.symptom_score = symptom_score;
    }
}
