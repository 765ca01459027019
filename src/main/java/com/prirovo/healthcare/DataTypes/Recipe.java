/*
 * Recipe record with titles, a tip, times, servings, an image link string and a combo creation
 * time. It is parcelled field by field so it can be passed between Android components.
 */
package com.prirovo.healthcare.DataTypes;

import android.os.Parcel;
import android.os.Parcelable;

public class Recipe implements Parcelable {
	public long recipe_created_on;
	public String title;
	public String subtitle;
	public int prep_time;
	public int cook_time;
	public String fact_or_tip;
	public long combo_created_on;
	public String image_url;
	public int servings;

	public Recipe(long recipe_created_on,
	              String title,
	              String subtitle,
	              int prep_time,
	              int cook_time,
	              String fact_or_tip,
	              long combo_created_on,
	              String image_url,
	              int servings) {
		this.recipe_created_on = recipe_created_on;
		this.title = title;
		this.subtitle = subtitle;
		this.prep_time = prep_time;
		this.cook_time = cook_time;
		this.fact_or_tip = fact_or_tip;
		this.combo_created_on = combo_created_on;
		this.image_url = image_url;
		this.servings = servings;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the nine fields in a fixed order. Recipe(Parcel) reads them back in exactly this
		// order, so adding a field means changing both methods the same way.
		dest.writeLong(recipe_created_on);
		dest.writeString(title);
		dest.writeString(subtitle);
		dest.writeInt(prep_time);
		dest.writeInt(cook_time);
		dest.writeString(fact_or_tip);
		dest.writeLong(combo_created_on);
		dest.writeString(image_url);
		dest.writeInt(servings);
	}
	/**
	 * Android finds CREATOR by reflection, so nothing in this code refers to it, hence the unused
	 * suppression.
	 */
	@SuppressWarnings("unused")
	public static final Parcelable.Creator<Recipe> CREATOR = new Parcelable.Creator<Recipe>() {
		@Override
		public Recipe createFromParcel(Parcel in) {return new Recipe(in);}
		@Override
		public Recipe[] newArray(int size) {return new Recipe[size];}
	};
	/**
	 * Protected, so a subclass can restore these base fields from the Parcel before reading its
	 * own.
	 */
	protected Recipe(Parcel in) {
		this.recipe_created_on = in.readLong();
		this.title = in.readString();
		this.subtitle = in.readString();
		this.prep_time = in.readInt();
		this.cook_time = in.readInt();
		this.fact_or_tip = in.readString();
		this.combo_created_on = in.readLong();
		this.image_url = in.readString();
		this.servings = in.readInt();
	}
}
