/*
 * Holds an x and y double pair that can be written into a Parcel as one headed object, with x
 * under field id 2 and y under field id 3.
 */
package app.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelWriter;
import parcel.SafeParcelBase;

public final class CoordinatePair extends SafeParcelBase {
    public static final Parcelable.Creator<CoordinatePair> CREATOR = new PairCreator();
    public double x;
    public double y;

    public CoordinatePair() {
    }

    public CoordinatePair(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The value beginHeader returns must be handed to finishHeader after every field is
        // written, so the object header can be closed.
        int parcelSize = ParcelWriter.beginHeader(parcel);
        ParcelWriter.writeDouble(parcel, 2, this.x);
        ParcelWriter.writeDouble(parcel, 3, this.y);
        ParcelWriter.finishHeader(parcel, parcelSize);
    }
}
