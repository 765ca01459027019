/*
 * Rebuilds a TripleTextRecord from a Parcel. Field id 1 is read as an int and ids 2, 3 and 4 as
 * three Strings, while other ids are skipped. Absent fields leave 0 for the int and null for the
 * Strings.
 */
package app.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class TripleTextCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return new TripleTextRecord[size];
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int number = 0;
        String first = null;
        String second = null;
        String third = null;
        // Each pass reads one header and its field, so the loop ends when the position reaches the
        // end offset from validateObjectHeader.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            // Ids are tested from 1 through 4 in nested order, and any id outside that range
            // reaches skipUnknownField.
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId != 3) {
                        if (fieldId != 4) {
                            SafeParcelReader.skipUnknownField(parcel, header);
                        } else {
                            third = SafeParcelReader.createString(parcel, header);
                        }
                    } else {
                        second = SafeParcelReader.createString(parcel, header);
                    }
                } else {
                    first = SafeParcelReader.createString(parcel, header);
                }
            } else {
                number = SafeParcelReader.readInt(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // The constructor takes the int first and then the three Strings, matching ids 1 through
        // 4.
        return new TripleTextRecord(number, first, second, third);
    }
}
