/*
 * Holds a food's creation time, group id, display level, labels and an integer score.
 */
package com.prirovo.healthcare.DataTypes;

public class FoodScore  {

    public long created_on;
    public int food_group_id;
    public int display_level;
    public String label;
    public String sub_label;
    public int food_score;

    public FoodScore(long created_on, int food_group_id, int display_level, String label, String sub_label, int food_score) {

        this.created_on = created_on;
        this.food_group_id = food_group_id;
        this.display_level = display_level;
        this.label = label;
        this.sub_label = sub_label;
        this.food_score = food_score;

    }


    /**
     * Returns only the label, so anything that shows this object through toString shows neither
     * sub_label nor the score.
     */
    public String toString() {

        return label;

    }

}
