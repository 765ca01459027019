package com.prirovo.healthcare.DataTypes;

/**
 * Join row linking one recipe to one tag, so a recipe with several tags has several rows.
 */
public class RecipeTagMap {
    //Class that summarizes the Recipe Tag Mappings

    public int rtmid; //The mapping id
    public long created_on; //When this mapping was created
    public int rtid; //the numerical ID of the tag
    public long recipe_created_on; //maps to Recipe.created_on

    public RecipeTagMap(int rtmid, long created_on, int rtid, long recipe_created_on) {
        this.rtmid = rtmid;
        this.created_on = created_on;
        this.rtid = rtid;
        this.recipe_created_on = recipe_created_on;
    }
}
