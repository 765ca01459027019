/*
 * Holds two Strings written to a Parcel under field ids 2 and 3; TextPairCreator, its CREATOR,
 * reads those same ids back into first and second.
 */
package app.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelWriter;
import parcel.SafeParcelBase;

public final class TextPair extends SafeParcelBase {
    public static final Parcelable.Creator<TextPair> CREATOR = new TextPairCreator();
    public String first;
    public String second;

    public TextPair() {
    }

    public TextPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // finishHeader needs beginHeader's result to close the object after both writes.
        int parcelSize = ParcelWriter.beginHeader(parcel);
        ParcelWriter.writeString(parcel, 2, this.first, false);
        ParcelWriter.writeString(parcel, 3, this.second, false);
        ParcelWriter.finishHeader(parcel, parcelSize);
    }
}
