/*
 * Holds fourteen String fields and serializes them into a Parcel as one headed object, with text1
 * through text14 under field ids 2 through 15 in order. The no-argument constructor leaves every
 * field null, while the other constructor assigns all fourteen by position. Reading back goes
 * through FeatureInfoCreator, the CREATOR.
 */
package app.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelWriter;
import parcel.SafeParcelBase;

public final class LongTextRecord extends SafeParcelBase {
    public static final Parcelable.Creator<LongTextRecord> CREATOR = new FeatureInfoCreator();
    public String text1;
    public String text2;
    public String text3;
    public String text4;
    public String text5;
    public String text6;
    public String text7;
    public String text8;
    public String text9;
    public String text10;
    public String text11;
    public String text12;
    public String text13;
    public String text14;

    public LongTextRecord() {
    }

    /**
     * Arguments map by position to text1 through text14, so swapping two of these same-typed
     * String arguments still compiles and stores the values in the wrong fields.
     */
    public LongTextRecord(String text1, String text2, String text3, String text4, String text5, String text6, String text7, String text8, String text9, String text10, String text11, String text12, String text13, String text14) {
        this.text1 = text1;
        this.text2 = text2;
        this.text3 = text3;
        this.text4 = text4;
        this.text5 = text5;
        this.text6 = text6;
        this.text7 = text7;
        this.text8 = text8;
        this.text9 = text9;
        this.text10 = text10;
        this.text11 = text11;
        this.text12 = text12;
        this.text13 = text13;
        this.text14 = text14;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Each field id is its text number plus one, so text9 goes under id 10. An id changed here
        // must also change in the reader, or that field lands in the wrong slot or is skipped.
        int parcelSize = ParcelWriter.beginHeader(parcel);
        ParcelWriter.writeString(parcel, 2, this.text1, false);
        ParcelWriter.writeString(parcel, 3, this.text2, false);
        ParcelWriter.writeString(parcel, 4, this.text3, false);
        ParcelWriter.writeString(parcel, 5, this.text4, false);
        ParcelWriter.writeString(parcel, 6, this.text5, false);
        ParcelWriter.writeString(parcel, 7, this.text6, false);
        ParcelWriter.writeString(parcel, 8, this.text7, false);
        ParcelWriter.writeString(parcel, 9, this.text8, false);
        ParcelWriter.writeString(parcel, 10, this.text9, false);
        ParcelWriter.writeString(parcel, 11, this.text10, false);
        ParcelWriter.writeString(parcel, 12, this.text11, false);
        ParcelWriter.writeString(parcel, 13, this.text12, false);
        ParcelWriter.writeString(parcel, 14, this.text13, false);
        ParcelWriter.writeString(parcel, 15, this.text14, false);
        // Closes the object with the value from beginHeader once all fourteen writes are done.
        ParcelWriter.finishHeader(parcel, parcelSize);
    }
}
