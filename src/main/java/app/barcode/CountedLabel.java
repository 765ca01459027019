/*
 * Holds an int count and a String label and writes them into a Parcel as one headed object, with
 * count under field id 2 and label under id 3.
 */
package app.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelWriter;
import parcel.SafeParcelBase;

public final class CountedLabel extends SafeParcelBase {
    public static final Parcelable.Creator<CountedLabel> CREATOR = new VersionParcelCreator();
    public int count;
    public String label;

    public CountedLabel() {
    }

    public CountedLabel(int count, String label) {
        this.count = count;
        this.label = label;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Field writes belong between beginHeader and finishHeader, and finishHeader needs the
        // value beginHeader returned to close the object.
        int parcelSize = ParcelWriter.beginHeader(parcel);
        ParcelWriter.writeInt(parcel, 2, this.count);
        ParcelWriter.writeString(parcel, 3, this.label, false);
        ParcelWriter.finishHeader(parcel, parcelSize);
    }
}
