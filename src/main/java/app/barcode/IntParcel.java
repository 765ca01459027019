/*
 * Parcelable wrapper around a single int, which it writes as SafeParcel field 1. IntParcelCreator
 * reads that field back.
 */
package app.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class IntParcel extends AbstractSafeParcelable {
    public static final Parcelable.Creator<IntParcel> CREATOR = new IntParcelCreator();
    private final int value;

    public IntParcel(int value) {
        this.value = value;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // beginObjectHeader reserves a size slot that finishObjectHeader fills in afterwards, so
        // every field write must come between the two calls.
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.value);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
