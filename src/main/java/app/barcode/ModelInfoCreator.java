/*
 * Builds a MultiStringRecord from a SafeParcel stream of seven string fields numbered 2 to 8. No
 * field 1 is expected, so an id of 1 is skipped like any unknown id. Fields that never appear
 * reach the constructor as null. ModelManifest writes a MultiStringRecord as its field 2, and that
 * object is read back by this creator.
 */
package app.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ModelInfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Gives the absolute end of the object; every branch below moves the parcel position
        // forward until it is reached.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String name = null;
        String type = null;
        String code = null;
        String author = null;
        String description = null;
        String url = null;
        String version = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    name = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    type = SafeParcelReader.createString(parcel, header);
                    break;
                case 4:
                    code = SafeParcelReader.createString(parcel, header);
                    break;
                case 5:
                    author = SafeParcelReader.createString(parcel, header);
                    break;
                case 6:
                    description = SafeParcelReader.createString(parcel, header);
                    break;
                case 7:
                    url = SafeParcelReader.createString(parcel, header);
                    break;
                case 8:
                    version = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    // Skips the unread id 1 and any id above 8 using the length stored in the
                    // field header.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Arguments follow field ids 2 through 8 in order.
        return new MultiStringRecord(name, type, code, author, description, url, version);
    }

    @Override
    public final Object[] newArray(int size) {
        return new MultiStringRecord[size];
    }
}
