/*
 * Rebuilds a DoublePair from a Parcel by walking the object's fields up to the end offset given by
 * its header. Field id 1 fills the first double, id 2 fills the second, and any other id is
 * skipped. A field that is absent from the parcel leaves its double at 0.0.
 */
package app.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class DoublePairCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return new DoublePair[size];
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        double first = 0.0d;
        double second = 0.0d;
        // Each pass consumes one field, so the loop stops once the position reaches end; if an id
        // appears twice, the later value overwrites the earlier one.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    SafeParcelReader.skipUnknownField(parcel, header);
                } else {
                    second = SafeParcelReader.readDouble(parcel, header);
                }
            } else {
                first = SafeParcelReader.readDouble(parcel, header);
            }
        }
        // Checks that reading stopped exactly at end before the object is built.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new DoublePair(first, second);
    }
}
