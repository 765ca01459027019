package com.prirovo.healthcare.DataTypes;

/**
 * A medication or supplement marked on the MedicationTimeline, by its trade name.
 */
public class Medication {
    public String trade_name;

    public Medication(String trade_name) {
        this.trade_name = trade_name;
    }
}
