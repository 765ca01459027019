/*
 * Links an ingredient line, with its amount and unit id, to the combo created at combo_created_on
 * and exposes it as a non-meal SuggestionItem.
 */
package com.prirovo.healthcare.DataTypes;

import app.data.SuggestionItem;

public class ComboContent implements SuggestionItem {
    public long combo_created_on;
    public long ingredient_combo_id;
    public int fid;
    public float amount;
    public int units_id;

    /**
     * The constructor leaves these null and the ratio at -1.0f until something assigns them.
     */
    public String label;
    public String sublabel;
    public String combo_nu_label;
    public float combo_recipe_serving_ratio = -1.0f;

    @Override
    public boolean getIsMeal() {
        return false;
    }
    @Override
    public int getTimesLogged() {
        return 0;
    }

    public ComboContent(long combo_created_on, long ingredient_combo_id, int fid,
                        float amount, int units_id){
        this.combo_created_on = combo_created_on;
        this.ingredient_combo_id = ingredient_combo_id;
        this.fid = fid;
        this.amount = amount;
        this.units_id = units_id;
    }

    @Override
    public long getId() {
        // A positive ingredient_combo_id wins; zero or negative falls back to fid, e.g. ids 0 and
        // 42 give 42.
        if(this.ingredient_combo_id > 0){
            return this.ingredient_combo_id;
        }
        return this.fid;
    }

    @Override
    public String getSuggestionLabel() {
        return this.label;
    }

    /**
     * May return null, unlike Combo, because the constructor never sets sublabel.
     */
    @Override
    public String getSuggestionSubLabel() {
        return this.sublabel;
    }

    public float getAmount() {
        return this.amount;
    }
}
