/*
 * Amount paired with a unit string, parcelled as the string followed by the float.
 */
package com.prirovo.healthcare.DataTypes;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("WeakerAccess")
public class Quantity implements Parcelable {
	/**
	 * Unit strings offered to callers; the constructor does not check the unit against them.
	 */
	public static final String GRAMS = "g";
	public static final String MILLILITERS = "ml";
	public static final String UNITS = "units";

	private String unit_of_measure;
	private float quantity;

	/**
	 * qty is a boxed Float unboxed into the float field, so passing null throws
	 * NullPointerException.
	 */
	public Quantity(String uom, Float qty) {
		this.unit_of_measure = uom; this.quantity = qty;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public float getQuantity() {
		return this.quantity;
	}

	public String getUnitOfMeasure() {
		return unit_of_measure;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.unit_of_measure);
		dest.writeFloat(this.quantity);
	}

	public static final Creator<Quantity> CREATOR = new Creator<Quantity>() {
		@Override
		public Quantity createFromParcel(Parcel in) {return new Quantity(in);}

		@Override
		public Quantity[] newArray(int size) {return new Quantity[size];}
	};

	public Quantity(Parcel in) {
		// Reads in the same order writeToParcel writes.
		this.unit_of_measure = in.readString();
		this.quantity = in.readFloat();
	}
}
