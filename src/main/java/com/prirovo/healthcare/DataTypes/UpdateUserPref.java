package com.prirovo.healthcare.DataTypes;

/**
 * val stays text whatever the preference type. answered_on_key is the only field with a getter.
 */
public class UpdateUserPref {
    //Adds new userPreferences, or replaces existing preferences
    int upqid; //ID of the user preference question
    long answered_on_key; //time of answering/creation (should be the same)
    String val; //Value for this, typed as a string

    public UpdateUserPref(int upqid, long answered_on_key, String val){
        this.upqid = upqid;
        this.answered_on_key = answered_on_key;
        this.val = val;
    }

    public long getAnswered_on_key(){
        return this.answered_on_key;
    }
}
