/*
 * Builds a CountedLabel from a SafeParcel stream: field 2 is an int count and field 3 a string
 * label. Any other id is skipped, and missing fields leave count at 0 and label null.
 * ModelManifest writes its versions array of CountedLabel elements, which this creator reads back.
 */
package app.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class VersionParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int count = 0;
        String label = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            // Ids 2 and 3 are read, and every other id, including 1, is skipped. If an id repeats,
            // the later value replaces the earlier one.
            if (fieldId == 2) {
                count = SafeParcelReader.readInt(parcel, header);
            } else if (fieldId != 3) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                label = SafeParcelReader.createString(parcel, header);
            }
        }
        // Throws unless reading stopped exactly at the object's recorded end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new CountedLabel(count, label);
    }

    @Override
    public final Object[] newArray(int size) {
        return new CountedLabel[size];
    }
}
