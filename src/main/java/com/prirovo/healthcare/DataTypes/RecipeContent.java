/*
 * Holds one ingredient line of a recipe: a quantity, a unit code and a label, tied to a recipe by
 * its creation time. It is Parcelable so it can travel inside RecipeBundle.
 */
package com.prirovo.healthcare.DataTypes;

import android.os.Parcel;
import android.os.Parcelable;

public class RecipeContent implements Parcelable {
    //Class that summarizes the Recipe Content Table
    public long recipe_created_on;
    public float quantity;
    public int units_id;
    public String label;

    public RecipeContent(long rco, float q, int u, String l){
        recipe_created_on = rco; quantity = q; units_id = u; label = l;
    }

    public int describeContents() { return 0;}

    /**
     * Writes long, float, int and string in that order, and the Parcel constructor reads them back
     * in the same order, so both must change together. The flags argument is not used.
     */
    public void writeToParcel(Parcel out, int n){
        out.writeLong(recipe_created_on);
        out.writeFloat(quantity);
        out.writeInt(units_id);
        out.writeString(label);
    }

    protected RecipeContent(Parcel in){
        recipe_created_on = in.readLong();
        quantity = in.readFloat();
        units_id = in.readInt();
        label = in.readString();
    }

    public static final Parcelable.Creator<RecipeContent> CREATOR = new Parcelable.Creator<RecipeContent>(){
        public RecipeContent createFromParcel(Parcel in){
            return new RecipeContent(in);
        }
        public RecipeContent[] newArray(int size){
            return new RecipeContent[size];
        }
    };
}
