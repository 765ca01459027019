/*
 * Error counterpart of Prediction: it carries an array of arbitrary values and a UPC string, and
 * is parcelable through PredictionResponse so it can travel where a Prediction would.
 */
package com.prirovo.healthcare.DataTypes;

import android.os.Parcel;
import android.os.Parcelable;

public class PredictionError implements PredictionResponse {
	public Object[] prediction;
	public String upc;

	public PredictionError(Object[] m, String u) {
		this.prediction = m;
		this.upc = u;
	}

	/**
	 * Code and message pair; its constructor is package-private, so only this package can create
	 * one.
	 */
	public static class PredictionErrorInnerClass {
		public int code;
		public String message;

		PredictionErrorInnerClass(int c, String m) {
			this.code = c;
			this.message = m;
		}
	}

	public static final Creator<PredictionError> CREATOR = new Creator<PredictionError>() {
		@Override
		public PredictionError createFromParcel(Parcel in) {
			return new PredictionError(in);
		}

		@Override
		public PredictionError[] newArray(int size) {
			return new PredictionError[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Parcel constructor reads the array before the string and rebuilds its elements with
		// this class's class loader.
		dest.writeArray(prediction);
		dest.writeString(upc);
	}

	public PredictionError(Parcel in) {
		prediction = in.readArray(getClass().getClassLoader());
		upc = in.readString();
	}
}
