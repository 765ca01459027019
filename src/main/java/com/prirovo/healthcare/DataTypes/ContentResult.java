/*
 * Holds seven percentage values, each starting at 0, and passes them between Android components as
 * a Parcelable. getMax reports the largest, and writeToParcel and the Parcel constructor move the
 * floats in one fixed order.
 */
package com.prirovo.healthcare.DataTypes;

import android.os.Parcel;
import android.os.Parcelable;

public class ContentResult implements Parcelable {



    public float inulin_percentage = 0.0f;
    public float lactose_percentage = 0.0f;
    public float sorbitol_percentage = 0.0f;
    public float fructose_percentage = 0.0f;
    public float mannitol_percentage = 0.0f;
    public float gos_percentage = 0.0f;
    public float fos_percentage = 0.0f;




    public ContentResult(){}

    /**
     * Nested Math.max over all seven fields, so with nothing set the result is 0; if any field is
     * NaN, Math.max returns NaN.
     */
    public float getMax(){
        return Math.max(Math.max(Math.max(Math.max(Math.max(Math.max(this.inulin_percentage, this.lactose_percentage), this.sorbitol_percentage), this.fructose_percentage), this.fos_percentage), this.gos_percentage), this.mannitol_percentage);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order is inulin, lactose, sorbitol, fructose, mannitol, gos, fos. The reading
     * constructor uses the same order and must change with it, or values land in the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(inulin_percentage);
        dest.writeFloat(lactose_percentage);
        dest.writeFloat(sorbitol_percentage);
        dest.writeFloat(fructose_percentage);
        dest.writeFloat(mannitol_percentage);
        dest.writeFloat(gos_percentage);
        dest.writeFloat(fos_percentage);
    }

    protected ContentResult(Parcel in) {
        this.inulin_percentage = in.readFloat();
        this.lactose_percentage = in.readFloat();
        this.sorbitol_percentage = in.readFloat();
        this.fructose_percentage = in.readFloat();
        this.mannitol_percentage = in.readFloat();
        this.gos_percentage = in.readFloat();
        this.fos_percentage = in.readFloat();
    }

    public static final Creator<ContentResult> CREATOR = new Creator<ContentResult>() {
        @Override
        public ContentResult createFromParcel(Parcel source) {
            return new ContentResult(source);
        }

        @Override
        public ContentResult[] newArray(int size) {
            return new ContentResult[size];
        }
    };
}
