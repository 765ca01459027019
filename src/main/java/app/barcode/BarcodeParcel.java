/*
 * Holds one barcode result in fifteen final fields and writes them to a Parcel under numbers 1 to
 * 15. CREATOR, a BarcodeCreator, maps those numbers back onto the same constructor order. Five
 * values have getters, and the objects written under numbers 5 and 7 to 15 receive the caller's
 * flags.
 */
package app.barcode;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

public final class BarcodeParcel extends r3.a_2 {

    /**
     * Android finds this static field by name when unmarshalling the class, so it must stay
     * public, static and named CREATOR.
     */
    public static final Parcelable.Creator<BarcodeParcel> CREATOR = new BarcodeCreator();
    private final int format;
    private final String rawValue;
    private final String displayValue;
    private final byte[] rawBytes;
    private final Point[] cornerPoints;
    private final int valueType;
    private final ModelOutput calendarEvent;
    private final IntTextRecord email;
    private final PhoneRecord phone;
    private final ModelInfoParcel sms;
    private final UrlRecord url;
    private final DoublePair wifi;
    private final ModelDetails geoPoint;
    private final ModelBundle calendarDate;
    private final DriverLicenseRecord driverLicense;

    /**
     * Stores each argument as given; rawBytes and cornerPoints are kept by reference, so later
     * changes the caller makes to those arrays show through this object.
     */
    public BarcodeParcel(int format, String rawValue, String displayValue, byte[] rawBytes, Point[] cornerPoints,
                         int valueType, ModelOutput calendarEvent, IntTextRecord email, PhoneRecord phone,
                         ModelInfoParcel sms, UrlRecord url, DoublePair wifi, ModelDetails geoPoint,
                         ModelBundle calendarDate, DriverLicenseRecord driverLicense) {
        this.format = format;
        this.rawValue = rawValue;
        this.displayValue = displayValue;
        this.rawBytes = rawBytes;
        this.cornerPoints = cornerPoints;
        this.valueType = valueType;
        this.calendarEvent = calendarEvent;
        this.email = email;
        this.phone = phone;
        this.sms = sms;
        this.url = url;
        this.wifi = wifi;
        this.geoPoint = geoPoint;
        this.calendarDate = calendarDate;
        this.driverLicense = driverLicense;
    }

    /**
     * Returns the stored array itself, so changing its elements changes this object's points.
     */
    public final Point[] getCornerPoints() {
        return cornerPoints;
    }

    public final int getFormat() {
        return format;
    }

    public final int getValueType() {
        return valueType;
    }

    public final String getRawValue() {
        return rawValue;
    }

    public final String getDisplayValue() {
        return displayValue;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // pos from this first call goes to the closing call after every field, so any new field
        // must be written between the two.
        int pos = r3.b_2.a(parcel);
        r3.b_2.k(parcel, 1, format);
        r3.b_2.p(parcel, 2, rawValue, false);
        r3.b_2.p(parcel, 3, displayValue, false);
        r3.b_2.f(parcel, 4, rawBytes, false);
        // The numbers 5 to 15 below must stay in step with the cases in BarcodeCreator, or values
        // land in the wrong constructor parameter.
        r3.b_2.s(parcel, 5, cornerPoints, flags, false);
        r3.b_2.k(parcel, 6, valueType);
        r3.b_2.o(parcel, 7, calendarEvent, flags, false);
        r3.b_2.o(parcel, 8, email, flags, false);
        r3.b_2.o(parcel, 9, phone, flags, false);
        r3.b_2.o(parcel, 10, sms, flags, false);
        r3.b_2.o(parcel, 11, url, flags, false);
        r3.b_2.o(parcel, 12, wifi, flags, false);
        r3.b_2.o(parcel, 13, geoPoint, flags, false);
        r3.b_2.o(parcel, 14, calendarDate, flags, false);
        r3.b_2.o(parcel, 15, driverLicense, flags, false);
        r3.b_2.b(parcel, pos);
    }
}
