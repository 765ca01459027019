/*
 * Represents a user-created food as a non-meal SuggestionItem, identified by
 * custom_food_created_on and carrying a label, an optional sub label, a default quantity and unit
 * id, and an ean number. The constructors take smaller and smaller subsets of these. Any field a
 * constructor does not set keeps its Java default: null for strings and 0 for numbers.
 */
package com.prirovo.healthcare.DataTypes;

import app.data.SuggestionItem;

public class CustomFood implements SuggestionItem {
    public long custom_food_created_on;
    public String label;
    public String sub_label;
    public float default_quantity;
    public int default_units_id;
    public long ean;

    public long getEan(){
        return this.ean;
    }

    public void setEan(long ean){
        this.ean = ean;
    }

    @Override
    public String toString(){
        return this.label;
    }

    public CustomFood(long custom_food_created_on, String label, String sub_label, float default_quantity, int default_units_id, long ean){
        this.custom_food_created_on = custom_food_created_on;
        this.label = label;
        this.sub_label = sub_label;
        this.default_quantity = default_quantity;
        this.default_units_id = default_units_id;
        this.ean = ean;
    }

    @Override
    public boolean getIsMeal() {
        return false;
    }

    @Override
    public int getTimesLogged() {
        return 0;
    }

    public CustomFood(long custom_food_created_on, String label, String sub_label, float default_quantity, int default_units_id){
        this.custom_food_created_on = custom_food_created_on;
        this.label = label;
        this.sub_label = sub_label;
        this.default_quantity = default_quantity;
        this.default_units_id = default_units_id;
        this.ean = ean;
    }

    /**
     * default_quantity, default_units_id and ean stay 0 here.
     */
    public CustomFood(long custom_food_created_on, String label, String sub_label){
        this.custom_food_created_on = custom_food_created_on;
        this.label = label;
        this.sub_label = sub_label;
    }

    /**
     * sub_label stays null, so getSuggestionSubLabel returns null for foods built this way.
     */
    public CustomFood(long custom_food_created_on, String label, long ean){
        this.custom_food_created_on = custom_food_created_on;
        this.label = label;
        this.ean = ean;
    }

    /**
     * Only id and label are set; getAmount then returns 0.
     */
    public CustomFood(long custom_food_created_on, String label){
        this.custom_food_created_on = custom_food_created_on;
        this.label = label;
    }

    /**
     * The creation time doubles as the suggestion id.
     */
    @Override
    public long getId() {
        return this.custom_food_created_on;
    }

    @Override
    public String getSuggestionLabel() {
        return this.label;
    }

    @Override
    public String getSuggestionSubLabel() {
        return this.sub_label;
    }

    /**
     * Reports the default quantity as the amount to suggest.
     */
    public float getAmount() {
        return this.default_quantity;
    }
}
