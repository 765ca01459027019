/*
 * Represents either a symptom label or a logged symptom value, and converts numeric scores to
 * display text. Several constructors fill only the fields their caller needs and leave the rest at
 * their defaults. A Symptom built from time and value therefore has a null label, and toString
 * returns null. The three static converters map a float score onto fixed bands by testing
 * thresholds from the top down.
 */
package com.prirovo.healthcare.DataTypes;

import com.prirovo.healthcare.CustomApplication;
import com.prirovo.healthcare.R;

public class Symptom {

    /**
     * Fixed identifiers for built-in symptoms. They are declared out of numeric order, so compare
     * them by value, not by position.
     */
    public static final long ABDOMINAL_PAIN = 946684800001L;
    public static final long BLOATING = 946684800000L;
    public static final long FLATULENCE = 946684800004L;
    public static final long POOP = 946684800005L;
    public static final long REFLUX = 946684800013L;
    public static final long NAUSEA = 946684800006L;
    public static final long BELCHING = 946684800007L;
    public static final long HEADACHE = 946684800008L;
    public static final long DIZZINESS = 946684800009L;
    public static final long FULLNESS = 946684800011L;
    public static final long UNABLE_TO_FINISH_MEAL = 946684800012L;
    public static final long DISTENTION = 946684800010L;
    public static final long BOWEL_URGENCY = 946684800014L;

    //Class that summarizes the Symptom Labels
    //entries in this page, reflect either the contents of a log, or alternatively
    //that of a symptom

    public int uid;             //user_id for this summary
    public long symptom_created_on; //time for the label

    public String label; //for symptom_label
    public boolean hidden;
    public float value;     //value for SYMPTOM LOG case

    public float time;

    public String toString(){
        return label;
    }
    public String getLabel(){
        return label;
    }



    /**
     * Cut points sit halfway between whole numbers and are strict, so a score rounds to its
     * nearest band. For example, 4.6 gives soft blobs, while exactly 4.5 falls to smooth sausage.
     * Any score of 1.5 or lower, including zero, negatives and NaN, gives hard lumps.
     */
    public static String stoolFormScoreToText(float bs){
        if (bs > 6.5){
            return CustomApplication.getAppContext().getResources().getString(R.string.stool_scale_watery);
        } else if (bs > 5.5) {
            return CustomApplication.getAppContext().getResources().getString(R.string.stool_scale_mushy);
        } else if (bs > 4.5) {
            return CustomApplication.getAppContext().getResources().getString(R.string.stool_scale_soft_blobs);
        } else if (bs > 3.5) {
            return CustomApplication.getAppContext().getResources().getString(R.string.stool_scale_smooth_sausage);
        } else if (bs > 2.5) {
            return CustomApplication.getAppContext().getResources().getString(R.string.stool_scale_cracked_sausage);
        } else if (bs > 1.5) {
            return CustomApplication.getAppContext().getResources().getString(R.string.stool_scale_lumpy_sausage);
        } else {return CustomApplication.getAppContext().getResources().getString(R.string.stool_scale_hard_lumps);}
    }

    /**
     * Uses the same bands as stoolFormScoreToText but returns fixed English strings instead of
     * string resources, so it needs no application context.
     */
    public static String stoolFormScoreToShortText(float bs){
        if (bs > 6.5){
            return "Entirely Liquid";
        } else if (bs > 5.5) {
            return "Soft & mushy";
        } else if (bs > 4.5) {
            return "Soft pieces";
        } else if (bs > 3.5) {
            return "Smooth sausage";
        } else if (bs > 2.5) {
            return "Sausage with cracks";
        } else if (bs > 1.5) {
            return "Lumpy sausage";
        } else {return "Lumps, hard to pass";}
    }

    /**
     * Splits the range at thirds of 10: above 6.67 is Severe, above 3.33 is Moderate, above 0 is
     * Mild. For example, 5 gives Moderate and 0.1 gives Mild, while 0, negatives or NaN give None.
     */
    public static String symptomScoreToText(float bs){
        if (bs > (20f/3)){
            return "Severe";
        } else if (bs > (10f/3)) {
            return "Moderate";
        } else if (bs > 0) {
            return "Mild";
        } else {return "None";}
    }

    //standard constructor
    public Symptom(int uid, long symptom_created_on, String label, boolean hidden, float value) {
        this.uid = uid;
        this.symptom_created_on = symptom_created_on;
        this.label = label;
        this.hidden = hidden;
        this.value = value;
    }

    //Absorb the left overs
    public Symptom(String label, float value){
        this.label = label;
        this.value = value;
    }



    public Symptom(float time, float value){
        this.time = time;
        this.value = value;
    }

    public Symptom(float time, boolean hidden){
        this.time = time;
        this.hidden = hidden;
    }



    public Symptom(int uid, long symptom_created_on, String label, boolean hidden) {
        this.uid = uid;
        this.symptom_created_on = symptom_created_on;
        this.label = label;
        this.hidden = hidden;
    }
}
