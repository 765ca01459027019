package com.prirovo.healthcare.DataTypes;

public class UpdateNote {
    //Update Note for a Symptom: Update to active note, sent as a string array to the server. Send Values as text, even if they are numbers

    String created_on_key;
    String pertains_to;

    String text; //mandatory

    /**
     * The creator argument is stored as created_on_key. Values are passed as text, so callers
     * format numbers first.
     */
    public UpdateNote(String creator, String pertains_to, String text) {
        this.created_on_key = creator;
        this.pertains_to = pertains_to;
        this.text = text;
    }

}
