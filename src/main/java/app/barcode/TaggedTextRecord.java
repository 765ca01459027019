/*
 * Holds an int count and three Strings and writes them to a Parcel as one headed object, with
 * count under field id 2 and title, subtitle and extra under 3, 4 and 5. LabelInfoCreator is its
 * CREATOR.
 */
package app.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelWriter;
import parcel.SafeParcelBase;

public final class TaggedTextRecord extends SafeParcelBase {
    public static final Parcelable.Creator<TaggedTextRecord> CREATOR = new LabelInfoCreator();
    public int count;
    public String title;
    public String subtitle;
    public String extra;

    public TaggedTextRecord() {
    }

    public TaggedTextRecord(int count, String title, String subtitle, String extra) {
        this.count = count;
        this.title = title;
        this.subtitle = subtitle;
        this.extra = extra;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // All four writes must sit between beginHeader and finishHeader, which closes the object
        // using beginHeader's result.
        int parcelSize = ParcelWriter.beginHeader(parcel);
        ParcelWriter.writeInt(parcel, 2, this.count);
        ParcelWriter.writeString(parcel, 3, this.title, false);
        ParcelWriter.writeString(parcel, 4, this.subtitle, false);
        ParcelWriter.writeString(parcel, 5, this.extra, false);
        ParcelWriter.finishHeader(parcel, parcelSize);
    }
}
