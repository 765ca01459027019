/*
 * Represents a saved meal as a SuggestionItem, identified everywhere by combo_created_on: getId
 * returns it, and equals and hashCode compare only it.
 */
package com.prirovo.healthcare.DataTypes;

import app.data.SuggestionItem;

public class Combo implements SuggestionItem {
    public int unit;
    public long combo_created_on;
    public String label;
    public String sub_label;
    public float amount;
    public float serving_size_nu;
    public float recipe_servings_nu;
    public String nu_label;

    /**
     * True here, unlike ComboContent and CustomFood, which return false.
     */
    @Override
    public boolean getIsMeal() {
        return true;
    }
    @Override
    public int getTimesLogged() {
        return 0;
    }


    @Override
    public String toString(){
        return this.label;
    }

    public Combo(long combo_created_on, String label, String sub_label,
                 float serving_size_nu,
                 float recipe_servings_nu, String nu_label){
        this.combo_created_on = combo_created_on;
        this.label = label;
        this.sub_label = sub_label;
        this.serving_size_nu = serving_size_nu;
        this.recipe_servings_nu = recipe_servings_nu;
        this.nu_label = nu_label;

        // amount starts at the serving size; the field is public, so it can be reassigned later.
        this.amount = serving_size_nu;
    }

    @Override
    public long getId() {
        return this.combo_created_on;
    }

    @Override
    public String getSuggestionLabel() {
        return this.label;
    }

    /**
     * A null sub_label becomes an empty string, so callers always get text.
     */
    @Override
    public String getSuggestionSubLabel() {
        if(this.sub_label != null){
            return this.sub_label;
        } else {
            return "";
        }

    }

    public float getAmount() {
        return this.amount;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof Combo){
            if(((Combo) obj).combo_created_on == this.combo_created_on){
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Folds the high and low 32 bits of the creation time, the same scheme as Long.hashCode, so
     * combos that are equal also hash equally.
     */
    @Override
    public int hashCode() {
        return (int) (this.combo_created_on ^ (this.combo_created_on >>> 32));
    }
}
