/*
 * Records one combo log entry, linking a meal creation time, a log time and a combo creation time
 * with an amount.
 */
package com.prirovo.healthcare.DataTypes;

public class ComboLog {
    public long meal_created_on;
    public long logged_on;
    public long combo_created_on;
    public float amount;

    public ComboLog(long meal_created_on, long logged_on, long combo_created_on, float amount){
        this.meal_created_on = meal_created_on;
        this.logged_on = logged_on;
        this.combo_created_on = combo_created_on;
        this.amount = amount;
    }
}
