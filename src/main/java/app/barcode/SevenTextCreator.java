/*
 * Rebuilds a SevenTextRecord from a Parcel by reading field ids 1 through 7 as Strings into text1
 * through text7 and skipping any other id. Reading stops at the end offset from the object header,
 * and ensureAtEnd checks that the position landed there. Any String whose id never appears stays
 * null.
 */
package app.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SevenTextCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return new SevenTextRecord[size];
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String text1 = null;
        String text2 = null;
        String text3 = null;
        String text4 = null;
        String text5 = null;
        String text6 = null;
        String text7 = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            // Dispatch is by id, not by position, so fields may arrive in any order; a repeated id
            // keeps its last value.
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    text1 = SafeParcelReader.createString(parcel, header);
                    break;
                case 2:
                    text2 = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    text3 = SafeParcelReader.createString(parcel, header);
                    break;
                case 4:
                    text4 = SafeParcelReader.createString(parcel, header);
                    break;
                case 5:
                    text5 = SafeParcelReader.createString(parcel, header);
                    break;
                case 6:
                    text6 = SafeParcelReader.createString(parcel, header);
                    break;
                case 7:
                    text7 = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    // Skipping moves past the unknown field so the next header is read from the
                    // right place.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Arguments go in id order, from text1 for id 1 through text7 for id 7.
        return new SevenTextRecord(text1, text2, text3, text4, text5, text6, text7);
    }
}
