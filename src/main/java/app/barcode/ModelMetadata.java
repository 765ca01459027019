/*
 * Parcelable record of five strings and two ModelOptions, written as SafeParcel fields 2 to 8. The
 * fields are public and mutable, and the no-argument constructor leaves them null.
 * ModelMetadataCreator is registered as the CREATOR that reads them back.
 */
package app.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ModelMetadata extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ModelMetadata> CREATOR = new ModelMetadataCreator();
    public String modelName;
    public String modelHash;
    /**
     * Written as field 7; backupFile is written as field 8, after the five string fields.
     */
    public ModelOptions primaryFile;
    public ModelOptions backupFile;
    public String modelUrl;
    public String modelVersion;
    public String modelLanguage;

    public ModelMetadata() {
    }

    /**
     * Parameter order differs from field declaration order: url, version and language come before
     * the two ModelOptions. It matches the write order, and so the field ids, not the declaration
     * order.
     */
    public ModelMetadata(String modelName, String modelHash, String modelUrl, String modelVersion, String modelLanguage, ModelOptions primaryFile, ModelOptions backupFile) {
        this.modelName = modelName;
        this.modelHash = modelHash;
        this.modelUrl = modelUrl;
        this.modelVersion = modelVersion;
        this.modelLanguage = modelLanguage;
        this.primaryFile = primaryFile;
        this.backupFile = backupFile;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        // Passing false means null fields are omitted, so the reading side sees them as absent and
        // keeps its default.
        SafeParcelWriter.writeString(parcel, 2, this.modelName, false);
        SafeParcelWriter.writeString(parcel, 3, this.modelHash, false);
        SafeParcelWriter.writeString(parcel, 4, this.modelUrl, false);
        SafeParcelWriter.writeString(parcel, 5, this.modelVersion, false);
        SafeParcelWriter.writeString(parcel, 6, this.modelLanguage, false);
        SafeParcelWriter.writeParcelable(parcel, 7, this.primaryFile, flags, false);
        SafeParcelWriter.writeParcelable(parcel, 8, this.backupFile, flags, false);
        // Closes the header opened above by writing the total size of the object.
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
