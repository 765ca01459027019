/*
 * Holds one recipe step and can travel in an Intent or Bundle as a Parcelable.
 */
package com.prirovo.healthcare.DataTypes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One method step of a recipe, linked to the recipe through recipe_created_on.
 */
public class RecipeStep implements Parcelable {
    public long recipe_created_on;
    public float step_number;
    public String step_text;

    public RecipeStep(long recipe_created_on, float step_number, String step_text) {
        this.recipe_created_on = recipe_created_on;
        this.step_number = step_number;
        this.step_text = step_text;
    }

    /**
     * No file descriptors are written, so there are no special contents to report.
     */
    public int describeContents() { return 0; }

    /**
     * The fields are written as long, float, then String; the Parcel constructor must read them
     * back in this same order, or every field after a mismatch is misread.
     */
    public void writeToParcel(Parcel out, int n) {
        out.writeLong(recipe_created_on);
        out.writeFloat(step_number);
        out.writeString(step_text);
    }

    protected RecipeStep(Parcel in) {
        recipe_created_on = in.readLong();
        step_number = in.readFloat();
        step_text = in.readString();
    }

    /**
     * Used by Android to rebuild steps, and arrays of steps, from a Parcel.
     */
    public static final Parcelable.Creator<RecipeStep> CREATOR = new Parcelable.Creator<RecipeStep>() {
        public RecipeStep createFromParcel(Parcel in) {
            return new RecipeStep(in);
        }
        public RecipeStep[] newArray(int size) {
            return new RecipeStep[size];
        }
    };
}
