/*
 * Holds seven String fields and writes them into a Parcel as one headed object, with name through
 * version under field ids 2 through 8 in declaration order. The empty constructor leaves all seven
 * null. ModelInfoCreator is the CREATOR used to read the object back.
 */
package app.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelWriter;
import parcel.SafeParcelBase;

public final class MultiStringRecord extends SafeParcelBase {
    public static final Parcelable.Creator<MultiStringRecord> CREATOR = new ModelInfoCreator();
    public String name;
    public String type;
    public String code;
    public String author;
    public String description;
    public String url;
    public String version;

    public MultiStringRecord() {
    }

    /**
     * Every parameter is a String bound by position, so a caller that swaps two arguments compiles
     * fine but stores the values in the wrong fields.
     */
    public MultiStringRecord(String name, String type, String code, String author, String description, String url, String version) {
        this.name = name;
        this.type = type;
        this.code = code;
        this.author = author;
        this.description = description;
        this.url = url;
        this.version = version;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The ids are fixed literals that form the parcel layout, so a new field needs a fresh id
        // rather than reusing one from 2 through 8.
        int parcelSize = ParcelWriter.beginHeader(parcel);
        ParcelWriter.writeString(parcel, 2, this.name, false);
        ParcelWriter.writeString(parcel, 3, this.type, false);
        ParcelWriter.writeString(parcel, 4, this.code, false);
        ParcelWriter.writeString(parcel, 5, this.author, false);
        ParcelWriter.writeString(parcel, 6, this.description, false);
        ParcelWriter.writeString(parcel, 7, this.url, false);
        ParcelWriter.writeString(parcel, 8, this.version, false);
        ParcelWriter.finishHeader(parcel, parcelSize);
    }
}
