/*
 * Holds a label, a sublabel, a fid and a custom_food_created_on time.
 */
package com.prirovo.healthcare.DataTypes;

public class FoodForList {
    public String label;
    public String sublabel;
    public long custom_food_created_on;
    public long fid;

    /**
     * fid arrives as an int and is widened to the long field.
     */
    public FoodForList(String label, String sublabel, long custom_food_created_on, int fid){
        this.label = label;
        this.sublabel = sublabel;
        this.custom_food_created_on = custom_food_created_on;
        this.fid = fid;
    }
}
