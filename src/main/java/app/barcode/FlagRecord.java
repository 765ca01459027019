/*
 * Holds an int count and a boolean flag, written as field ids 2 and 3; IntFlagCreator, its
 * CREATOR, reads those same ids back.
 */
package app.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelWriter;
import parcel.SafeParcelBase;

public final class FlagRecord extends SafeParcelBase {
    public static final Parcelable.Creator<FlagRecord> CREATOR = new IntFlagCreator();
    public int count;
    public boolean flag;

    public FlagRecord() {
    }

    public FlagRecord(int count, boolean flag) {
        this.count = count;
        this.flag = flag;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Field writes belong between beginHeader and finishHeader, which takes beginHeader's
        // result.
        int parcelSize = ParcelWriter.beginHeader(parcel);
        ParcelWriter.writeInt(parcel, 2, this.count);
        ParcelWriter.writeBoolean(parcel, 3, this.flag);
        ParcelWriter.finishHeader(parcel, parcelSize);
    }
}
