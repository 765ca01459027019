/*
 * Rebuilds a ModelBundle from a SafeParcel stream. It reads seven field ids: a nested
 * ModelSource2, two strings, three typed arrays each decoded by its element type's CREATOR, and a
 * string array. Unknown ids are skipped, and every field that does not appear reaches the
 * constructor as null.
 */
package app.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ModelBundleCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Gives the absolute end position of this object; nested parcelables and arrays read
        // inside the loop consume only their own sections.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Each field stays null unless its id is present, so ModelBundle must accept null for any
        // argument.
        ModelSource2 modelSource = null;
        String version = null;
        String description = null;
        IntTextRecord[] intTextRecords = null;
        ModelOutput[] modelOutputs = null;
        String[] strArr = null;
        ModelLabel[] modelLabels = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    // The nested object is decoded by ModelSource2's own creator from the bytes
                    // covered by this field's header.
                    modelSource = SafeParcelReader.createParcelable(parcel, header, ModelSource2.CREATOR);
                    break;
                case 2:
                    version = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    description = SafeParcelReader.createString(parcel, header);
                    break;
                case 4:
                    // Typed arrays are built element by element with the given CREATOR. Fields 5
                    // and 7 work the same way with ModelOutput and ModelLabel.
                    intTextRecords = SafeParcelReader.createTypedArray(parcel, header, IntTextRecord.CREATOR);
                    break;
                case 5:
                    modelOutputs = SafeParcelReader.createTypedArray(parcel, header, ModelOutput.CREATOR);
                    break;
                case 6:
                    strArr = SafeParcelReader.createStringArray(parcel, header);
                    break;
                case 7:
                    modelLabels = SafeParcelReader.createTypedArray(parcel, header, ModelLabel.CREATOR);
                    break;
                default:
                    // Skipping by header length keeps the loop aligned even for ids this reader
                    // does not know.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Arguments follow field ids 1 to 7 in order.
        return new ModelBundle(modelSource, version, description, intTextRecords, modelOutputs, strArr, modelLabels);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ModelBundle[size];
    }
}
