/*
 * Parcelable record made of a MultiStringRecord, two strings, three typed arrays and a string
 * array, written as SafeParcel fields 2 to 8. The fields are public and mutable, and the
 * no-argument constructor leaves all of them null. ModelManifestCreator is registered as the
 * CREATOR that reads the fields back.
 */
package app.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ModelManifest extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ModelManifest> CREATOR = new ModelManifestCreator();
    public MultiStringRecord modelInfo;
    public String name;
    public String description;
    /**
     * Elements are CountedLabel, which VersionParcelCreator decodes from field 2 as an int and
     * field 3 as a string.
     */
    public CountedLabel[] versions;
    public TaggedTextRecord[] inputs;
    public String[] tags;
    public ModelOutputSpec[] outputs;

    /**
     * Leaves every field null; callers fill the public fields directly.
     */
    public ModelManifest() {
    }

    public ModelManifest(MultiStringRecord modelInfo, String name, String description, CountedLabel[] versions, TaggedTextRecord[] inputs, String[] tags, ModelOutputSpec[] outputs) {
        this.modelInfo = modelInfo;
        this.name = name;
        this.description = description;
        this.versions = versions;
        this.inputs = inputs;
        this.tags = tags;
        this.outputs = outputs;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        // The final false means a null value is left out of the stream instead of written as a
        // null marker, so a reader keeps its default for that field.
        SafeParcelWriter.writeParcelable(parcel, 2, this.modelInfo, flags, false);
        SafeParcelWriter.writeString(parcel, 3, this.name, false);
        SafeParcelWriter.writeString(parcel, 4, this.description, false);
        // Each array element is written through its own writeToParcel, using the same flags.
        SafeParcelWriter.writeTypedArray(parcel, 5, this.versions, flags, false);
        SafeParcelWriter.writeTypedArray(parcel, 6, this.inputs, flags, false);
        SafeParcelWriter.writeStringArray(parcel, 7, this.tags, false);
        SafeParcelWriter.writeTypedArray(parcel, 8, this.outputs, flags, false);
        // Fills in the object size reserved by beginObjectHeader; it must come after every field
        // write.
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
