/*
 * Rebuilds a ModelDetails from a SafeParcel stream. Field ids 1 to 5 are strings, and ids 6 and 7
 * are two separate FeatureInfo objects, both decoded with FeatureInfo.CREATOR. Unknown ids are
 * skipped, missing fields stay null, and the read must end exactly at the object's recorded end.
 */
package app.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ModelDetailsCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String name = null;
        String trace = null;
        String indices = null;
        String labels = null;
        String version = null;
        // Input and output share one type and one creator. Only the field id, 6 or 7, tells which
        // of the two is being read.
        FeatureInfo input = null;
        FeatureInfo output = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    name = SafeParcelReader.createString(parcel, header);
                    break;
                case 2:
                    trace = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    indices = SafeParcelReader.createString(parcel, header);
                    break;
                case 4:
                    labels = SafeParcelReader.createString(parcel, header);
                    break;
                case 5:
                    version = SafeParcelReader.createString(parcel, header);
                    break;
                case 6:
                    // Hands the nested section to the FeatureInfo creator, which validates its own
                    // header and end.
                    input = SafeParcelReader.createParcelable(parcel, header, FeatureInfo.CREATOR);
                    break;
                case 7:
                    output = SafeParcelReader.createParcelable(parcel, header, FeatureInfo.CREATOR);
                    break;
                default:
                    // Ids outside 1 to 7 are stepped over by their recorded length.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Arguments follow field ids 1 to 7, so the input object is the sixth argument and the
        // output object the seventh.
        return new ModelDetails(name, trace, indices, labels, version, input, output);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ModelDetails[size];
    }
}
