package com.prirovo.healthcare.DataTypes;

public class UpdateSymptom {
    //Update Symptoms: Update to hidden state, sent as a string array to the server. Send Values as text, even if they are numbers

    String symptom_created_on; //string of the time
    String hidden; //"0"|"1"

    /**
     * hidden is passed as text, so the caller converts a boolean to "0" or "1".
     */
    public UpdateSymptom(String symptom_created_on, String hidden){
        this.symptom_created_on = symptom_created_on;
        this.hidden = hidden;
    }
}
