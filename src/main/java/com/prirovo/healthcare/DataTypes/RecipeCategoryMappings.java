package com.prirovo.healthcare.DataTypes;

/**
 * Pairs a recipe, keyed by its creation time, with one tag's id, title and text.
 */
public class RecipeCategoryMappings {
    //Class that summarizes the Recipe categories

    public long recipe_created_on;
    public int rtid;

    public String title;
    public String text;

    public RecipeCategoryMappings(long recipe_created_on, int rtid, String title, String text) {
        this.recipe_created_on = recipe_created_on;
        this.rtid = rtid; //numeric identifier of the tag
        this.title = title;
        this.text = text; //text of the tag
    }
}
