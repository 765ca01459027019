/*
 * Carries displayName, locale and level and writes them to a Parcel under numbers 1, 2 and 3.
 * BarcodeCreator reads an instance of this class in its case 10.
 */
package app.barcode;

import android.os.Parcel;
import android.os.Parcelable;

public final class ModelInfoParcel extends r3.a_2 {

    public static final Parcelable.Creator<ModelInfoParcel> CREATOR = new ModelInfoParcelCreator();
    private final String displayName;
    private final String locale;
    private final int level;

    public ModelInfoParcel(String displayName, String locale, int level) {
        this.displayName = displayName;
        this.locale = locale;
        this.level = level;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int pos = r3.b_2.a(parcel);
        r3.b_2.p(parcel, 1, this.displayName, false);
        r3.b_2.p(parcel, 2, this.locale, false);
        r3.b_2.k(parcel, 3, this.level);
        r3.b_2.b(parcel, pos);
    }
}
