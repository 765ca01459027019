package com.prirovo.healthcare.DataTypes;

public class UpdatePeriod {
    //Update for a period: Update to active Period, sent as a string array to the server. Send Values as text, even if they are numbers

    String created_on_key;
    String pertains_to;

    String duration;

    /**
     * The creator argument is stored as created_on_key. The duration is kept as text, so callers
     * format it first.
     */
    public UpdatePeriod(String creator, String pertains_to, String duration) {
        this.created_on_key = creator;
        this.pertains_to = pertains_to;
        this.duration = duration;
    }

}
