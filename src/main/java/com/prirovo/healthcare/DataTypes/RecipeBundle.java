/*
 * Groups a recipe with its ingredient list, step list and content results, and passes the whole
 * group between Android components as a Parcelable. The four-argument constructor divides every
 * percentage in the given ContentResult by the recipe's servings, so the results are per serving.
 * The Parcel constructor rebuilds the fields without dividing again. writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.prirovo.healthcare.DataTypes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class RecipeBundle implements Cloneable, Parcelable {
    public Recipe recipe;
    public List<RecipeContent> recipe_content;
    public List<RecipeStep> recipe_step;
    public ContentResult fodmap_results;

    //default constructor, to test mainly
    public RecipeBundle(){}

    /**
     * Both r and fr are dereferenced, so neither may be null. fr is changed in place, so the
     * caller's ContentResult object also ends up scaled. With 4 servings, each percentage becomes
     * a quarter of its whole-recipe value.
     */
    public RecipeBundle(Recipe r, List<RecipeContent> rc, List<RecipeStep> rs, ContentResult fr){
        recipe = r;
        recipe_content = rc;
        recipe_step = rs;
        fodmap_results = fr;
        //scale down the weights for the quantity
        //get the quantity of the recipe, and scale down the stuff
        int qt = r.servings;
        fr.fos_percentage = fr.fos_percentage / qt;
        fr.gos_percentage = fr.gos_percentage / qt;
        fr.mannitol_percentage = fr.mannitol_percentage / qt;
        fr.inulin_percentage = fr.inulin_percentage / qt;
        fr.sorbitol_percentage = fr.sorbitol_percentage / qt;
        fr.lactose_percentage = fr.lactose_percentage / qt;
        fr.fructose_percentage = fr.fructose_percentage / qt;
    }

    /**
     * Shallow copy: the new bundle shares the same Recipe, lists and ContentResult, so changing a
     * list through one bundle also shows in the other.
     */
    @Override
    public RecipeBundle clone() {
        RecipeBundle res = new RecipeBundle();
        res.recipe = this.recipe;
        res.recipe_content = this.recipe_content;
        res.recipe_step = this.recipe_step;
        res.fodmap_results = this.fodmap_results;
        return res;
    }


    //support code for PARCELABLE **********************************************/
    protected RecipeBundle(Parcel in) {
        // Reads in the order writeToParcel writes: recipe, then the content count and items, then
        // the step count and items, then the results. The count read before each list sizes that
        // list and bounds its loop.
        int size;
        this.recipe = in.readParcelable(Recipe.class.getClassLoader());

        //recipe_content
        size = in.readInt();
        this.recipe_content = new ArrayList<>(size);
        for (int i = 0 ; i < size; i++){
            this.recipe_content.add((RecipeContent)in.readParcelable(RecipeContent.class.getClassLoader()));
        }

        //recipe_step
        size = in.readInt();
        this.recipe_step = new ArrayList<>(size);
        for (int i = 0 ; i < size; i++){
            this.recipe_step.add((RecipeStep)in.readParcelable(RecipeStep.class.getClassLoader()));
        }

        this.fodmap_results = in.readParcelable(ContentResult.class.getClassLoader());

    }

    public static final Parcelable.Creator<RecipeBundle> CREATOR = new Parcelable.Creator<RecipeBundle>() {
        @Override
        public RecipeBundle createFromParcel(Parcel in) {
            return new RecipeBundle(in);
        }

        @Override
        public RecipeBundle[] newArray(int size) {
            return new RecipeBundle[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(this.recipe, flags);

        //recipe_content
        out.writeInt(this.recipe_content.size());
        for(int i = 0; i < this.recipe_content.size(); i++){
            out.writeParcelable(this.recipe_content.get(i), flags);
        }

        //recipe_step
        out.writeInt(this.recipe_step.size());
        for(int i = 0; i < this.recipe_step.size(); i++){
            out.writeParcelable(this.recipe_step.get(i), flags);
        }

        out.writeParcelable(this.fodmap_results, flags);

    }
}
