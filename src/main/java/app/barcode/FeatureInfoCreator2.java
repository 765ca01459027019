/*
 * Rebuilds a FeatureInfo from a SafeParcel stream. It reads the object header to learn where the
 * object ends, then loops over field headers and dispatches on each field id. Ids 1 to 6 hold
 * ints, 7 holds a boolean and 8 holds a string; any other id is skipped. Fields that never appear
 * keep their defaults of 0, false or null.
 */
package app.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class FeatureInfoCreator2 implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Reads the object header and returns the absolute parcel position where this object's
        // data ends; the loop below stops there.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Defaults for fields missing from the parcel. If an id appears twice, the later value
        // overwrites the earlier one.
        int count = 0;
        int timeout = 0;
        int defaultValue = 0;
        int maxItems = 0;
        int threshold = 0;
        int cacheSize = 0;
        boolean cacheExpiration = false;
        String nodeId = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    count = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    // Field 2 feeds defaultValue and field 3 feeds timeout. The constructor call
                    // below takes them in that same order, so field ids and argument positions
                    // line up one to one.
                    defaultValue = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    timeout = SafeParcelReader.readInt(parcel, header);
                    break;
                case 4:
                    maxItems = SafeParcelReader.readInt(parcel, header);
                    break;
                case 5:
                    threshold = SafeParcelReader.readInt(parcel, header);
                    break;
                case 6:
                    cacheSize = SafeParcelReader.readInt(parcel, header);
                    break;
                case 7:
                    cacheExpiration = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 8:
                    nodeId = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    // Unknown ids are skipped by the length in their header, so a parcel with
                    // extra fields still decodes.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Throws if reading did not stop exactly at the end recorded in the header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new FeatureInfo(count, defaultValue, timeout, maxItems, threshold, cacheSize, cacheExpiration, nodeId);
    }

    @Override
    public final Object[] newArray(int size) {
        // Array factory required by Parcelable.Creator for typed-array reads.
        return new FeatureInfo[size];
    }
}
