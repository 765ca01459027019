/*
 * A symptom log row joined with its symptom label, which can be reduced to a Symptom or to a
 * SymptomLogEntry.
 */
package com.prirovo.healthcare.DataTypes;

public class SymptomLogFullEntry{
    public int uid;             //user id
    public long logged_on;     //date of entry
    public long pertains_to;    //date that the user experienced this
    public long symptom_created_on;
    public String label;
    public float value;

    /**
     * value is a boxed Float unboxed into a float field, so passing null throws a
     * NullPointerException.
     */
    public SymptomLogFullEntry(int uid, long logged_on, long pertains_to, long symptom_created_on, String label, Float value) {
        this.uid = uid;
        this.logged_on = logged_on;
        this.pertains_to = pertains_to;
        this.symptom_created_on = symptom_created_on;
        this.label = label;
        this.value = value;
    }

    public Symptom toSymptom(){
        //Convert to a basic symptom
        return new Symptom(this.uid, this.symptom_created_on, this.label, false, this.value);

    }

    /**
     * logged_on becomes the entry's created_on, and the label is dropped.
     */
    public SymptomLogEntry toSymptomLogEntry(){
        //reduce the outcast data
        return new SymptomLogEntry(this.uid, this.logged_on, this.pertains_to, this.symptom_created_on, this.value);
    }

    /**
     * Builds a new object through the constructor rather than Object.clone, so no
     * CloneNotSupportedException can arise.
     */
    @Override
    public SymptomLogFullEntry clone() {
        return new SymptomLogFullEntry(this.uid, this.logged_on, this.pertains_to, this.symptom_created_on, this.label, this.value);
    }
}
