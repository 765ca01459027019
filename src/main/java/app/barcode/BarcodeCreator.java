/*
 * Rebuilds a BarcodeParcel from a Parcel. The loop takes one field header at a time, and the
 * switch on k(fieldHeader) sends each value to one of fifteen locals. The constructor receives all
 * fifteen at the end. Cases 1 to 15 match the numbers BarcodeParcel.writeToParcel writes with each
 * field, so renumbering one side means renumbering the other.
 */
package app.barcode;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class BarcodeCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int headerPos = SafeParcelReader.x(parcel);
    // A local keeps its starting value when its case never comes up. For example, a parcel holding
    // only cases 1 and 2 yields a BarcodeParcel with valueType 0 and every other object null.
    int format = 0;
    String rawValue = null;
    String displayValue = null;
    byte[] rawBytes = null;
    Point[] cornerPoints = null;
    int valueType = 0;
    ModelOutput calendarEvent = null;
    IntTextRecord email = null;
    PhoneRecord phone = null;
    ModelInfoParcel sms = null;
    UrlRecord url = null;
    DoublePair wifi = null;
    ModelDetails geoPoint = null;
    ModelBundle calendarDate = null;
    DriverLicenseRecord driverLicense = null;
    // The loop runs until dataPosition reaches headerPos, so fields may arrive in any order, and a
    // repeated case number overwrites the earlier value.
    while (parcel.dataPosition() < headerPos) {
      int fieldHeader = SafeParcelReader.q(parcel);
      switch (SafeParcelReader.k(fieldHeader)) {
        case 1:
          format = SafeParcelReader.s(parcel, fieldHeader);
          break;
        case 2:
          rawValue = SafeParcelReader.e(parcel, fieldHeader);
          break;
        case 3:
          displayValue = SafeParcelReader.e(parcel, fieldHeader);
          break;
        case 4:
          rawBytes = SafeParcelReader.b(parcel, fieldHeader);
          break;
        case 5:
          cornerPoints = SafeParcelReader.h(parcel, fieldHeader, Point.CREATOR);
          break;
        case 6:
          valueType = SafeParcelReader.s(parcel, fieldHeader);
          break;
        case 7:
          calendarEvent = SafeParcelReader.d(parcel, fieldHeader, ModelOutput.CREATOR);
          break;
        case 8:
          email = SafeParcelReader.d(parcel, fieldHeader, IntTextRecord.CREATOR);
          break;
        case 9:
          phone = SafeParcelReader.d(parcel, fieldHeader, PhoneRecord.CREATOR);
          break;
        case 10:
          sms = SafeParcelReader.d(parcel, fieldHeader, ModelInfoParcel.CREATOR);
          break;
        case 11:
          url = SafeParcelReader.d(parcel, fieldHeader, UrlRecord.CREATOR);
          break;
        case 12:
          wifi = SafeParcelReader.d(parcel, fieldHeader, DoublePair.CREATOR);
          break;
        case 13:
          geoPoint = SafeParcelReader.d(parcel, fieldHeader, ModelDetails.CREATOR);
          break;
        case 14:
          calendarDate = SafeParcelReader.d(parcel, fieldHeader, ModelBundle.CREATOR);
          break;
        case 15:
          driverLicense = SafeParcelReader.d(parcel, fieldHeader, DriverLicenseRecord.CREATOR);
          break;
        // Numbers outside 1 to 15 go to w, and the loop carries on with the next header instead of
        // failing.
        default:
          SafeParcelReader.w(parcel, fieldHeader);
          break;
      }
    }
    SafeParcelReader.j(parcel, headerPos);
    return new BarcodeParcel(format, rawValue, displayValue, rawBytes, cornerPoints, valueType, calendarEvent, email, phone, sms, url,
                             wifi, geoPoint, calendarDate, driverLicense);
  }

  /**
   * Returns a BarcodeParcel array of the requested length whose slots all start as null.
   */
  @Override
  public final Object[] newArray(int size) {
    return new BarcodeParcel[size];
  }
}
