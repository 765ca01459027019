/*
 * One food entry with its group, labels, serving data, macronutrients and FODMAP amounts, which
 * also serves as a SuggestionItem. As a suggestion it reports itself as not a meal, uses fid as
 * its id, uses label and sub_label as its two labels and reports 0 times logged. hasNaturalUnit
 * decides whether the natural-unit serving fields are complete enough to use.
 */
package com.prirovo.healthcare.DataTypes;

import app.data.SuggestionItem;

public class Food implements SuggestionItem {

    /**
     * Named food group ids; only four groups have constants here.
     */
    public static final int FOOD_GROUP_CEREAL = 1;
    public static final int FOOD_GROUP_VEG = 4;
    public static final int FOOD_GROUP_FRUIT = 6;
    public static final int FOOD_GROUP_NUTS_SEEDS = 7;

    public long fid;
    public long created_on;
    public int fgid;
    public int display;
    public String label;
    public String sub_label;
    public String nu_label;
    public int serving;
    public float serving_si;
    public float serving_natural;
    public float energy;
    public float protein;
    public float fat;
    public float carbs;
    public float excess_fructose;
    public float lactose;
    public float sorbitol;
    public float mannitol;
    public float inulin;
    public float fos;
    public float gos;

    private boolean isItemSelected = false;

    public Food(int fid, long created_on, int fgid, int display, String label, String sub_label,
                String nu_label, int serving, float serving_si, float serving_natural,
                float energy, float protein, float fat, float carbs,
                float excess_fructose, float lactose, float sorbitol, float mannitol, float inulin,
                float fos, float gos) {
        this.fid = fid;
        this.created_on = created_on;
        this.fgid = fgid;
        this.display = display;
        this.label = label;
        this.sub_label = sub_label;
        this.nu_label = nu_label;
        this.serving = serving;
        this.serving_si = serving_si;
        this.serving_natural = serving_natural;
        this.energy = energy;
        this.protein = protein;
        this.fat = fat;
        this.carbs = carbs;
        this.excess_fructose = excess_fructose;
        this.lactose = lactose;
        this.sorbitol = sorbitol;
        this.mannitol = mannitol;
        this.inulin = inulin;
        this.fos = fos;
        this.gos = gos;
    }

    /**
     * Builds a food with only an id and labels: every numeric field stays 0 and nu_label stays
     * null, so hasNaturalUnit returns false.
     */
    public Food(int id, String label, String sub_label) {
        this.fid = id;
        this.label = label;
        this.sub_label = sub_label;
    }

    /**
     * Returns the int serving as a float, so the result never has a fractional part.
     */
    public float getAmount() {
        return (float) serving;
    }

    @Override
    public boolean getIsMeal() {
        return false;
    }

    @Override
    public long getId() {
        return fid;
    }

    @Override
    public String getSuggestionLabel() {
        return label;
    }

    @Override
    public String getSuggestionSubLabel() {
        return sub_label;
    }

    @Override
    public int getTimesLogged() {
        return 0;
    }

    /**
     * Needs a non-empty nu_label and nonzero serving_si and serving_natural; e.g. a food with
     * nu_label set but serving_natural at 0 has no usable natural unit.
     */
    public boolean hasNaturalUnit() {
        return nu_label != null && !nu_label.isEmpty() && serving_si != 0 && serving_natural != 0;
    }

    /**
     * A null sub_label prints as "null", e.g. "Rice, null".
     */
    public String toString() {
        return label + ", " + sub_label;
    }
}
