/*
 * A saved meal with an owner uid, a creation time and labels, which also serves as a
 * SuggestionItem. meal_created_on is its identity: it is returned as the id, and equals and
 * hashCode use it alone. Two meals with the same creation time but different labels are therefore
 * equal.
 */
package com.prirovo.healthcare.DataTypes;

import app.data.SuggestionItem;

public class Meal implements SuggestionItem {

    public int uid;
    public long meal_created_on;
    public String label;
    public String sub_label;

    public Meal(int uid, long meal_created_on, String label, String sub_label) {
        this.uid = uid;
        this.meal_created_on = meal_created_on;
        this.label = label;
        this.sub_label = sub_label;
    }

    public float getAmount() { return 0; }


    public boolean getIsMeal() {
        return true;
    }

    @Override
    public long getId() {
        return meal_created_on;
    }

    @Override
    public String getSuggestionLabel() {
        return label;
    }

    /**
     * Maps a null sub_label to an empty string.
     */
    @Override
    public String getSuggestionSubLabel() {
        if ( sub_label != null )
            return sub_label;
        else
            return "";
    }

    @Override
    public int getTimesLogged() {
        return 0;
    }

    public boolean equals(Object m) {
        if (m instanceof Meal)
            if (this.meal_created_on == ((Meal) m).meal_created_on)
                return true;
        return false;
    }

    @Override
    public int hashCode() {
        // Folds the high and low 32 bits of the long together, the same formula that Long.hashCode
        // uses.
        return (int) (meal_created_on ^ (meal_created_on >>> 32));
    }

    public String toString(){
        return label;
    }

    /**
     * Builds a new Meal from the same four fields; the label strings are shared, not copied.
     */
    public Meal clone(){
        return new Meal(uid, meal_created_on, label, sub_label);
    }

}
