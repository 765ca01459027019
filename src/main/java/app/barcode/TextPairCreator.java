/*
 * Rebuilds a TextPair from a Parcel, reading field id 2 as first and id 3 as second, which are the
 * ids TextPair writes, and skipping any other id. Each String stays null if its id is absent.
 */
package app.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class TextPairCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return new TextPair[size];
    }

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String first = null;
        String second = null;
        // Runs until the position reaches the object's end offset; if an id appears twice, the
        // later String overwrites the earlier one.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId != 2) {
                if (fieldId != 3) {
                    SafeParcelReader.skipUnknownField(parcel, header);
                } else {
                    second = SafeParcelReader.createString(parcel, header);
                }
            } else {
                first = SafeParcelReader.createString(parcel, header);
            }
        }
        // Confirms that reading ended exactly at that offset.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new TextPair(first, second);
    }
}
