/*
 * Rebuilds a LongTextRecord from a Parcel. The switch on k(fieldHeader) sends each value to one of
 * fourteen string locals for cases 2 through 15, which the constructor receives in that order.
 * There is no case 1.
 */
package app.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class FeatureInfoCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int headerPos = SafeParcelReader.x(parcel);
    // Each string starts as null and stays null if its case never comes up; a repeated case keeps
    // the last value taken.
    String field2 = null;
    String field3 = null;
    String field4 = null;
    String field5 = null;
    String field6 = null;
    String field7 = null;
    String field8 = null;
    String field9 = null;
    String field10 = null;
    String field11 = null;
    String field12 = null;
    String field13 = null;
    String field14 = null;
    String field15 = null;
    // The loop stops when dataPosition reaches headerPos, so fields may arrive in any order.
    while (parcel.dataPosition() < headerPos) {
      int fieldHeader = SafeParcelReader.q(parcel);
      switch (SafeParcelReader.k(fieldHeader)) {
        case 2:
          field2 = SafeParcelReader.e(parcel, fieldHeader);
          break;
        case 3:
          field3 = SafeParcelReader.e(parcel, fieldHeader);
          break;
        case 4:
          field4 = SafeParcelReader.e(parcel, fieldHeader);
          break;
        case 5:
          field5 = SafeParcelReader.e(parcel, fieldHeader);
          break;
        case 6:
          field6 = SafeParcelReader.e(parcel, fieldHeader);
          break;
        case 7:
          field7 = SafeParcelReader.e(parcel, fieldHeader);
          break;
        case 8:
          field8 = SafeParcelReader.e(parcel, fieldHeader);
          break;
        case 9:
          field9 = SafeParcelReader.e(parcel, fieldHeader);
          break;
        case 10:
          field10 = SafeParcelReader.e(parcel, fieldHeader);
          break;
        case 11:
          field11 = SafeParcelReader.e(parcel, fieldHeader);
          break;
        case 12:
          field12 = SafeParcelReader.e(parcel, fieldHeader);
          break;
        case 13:
          field13 = SafeParcelReader.e(parcel, fieldHeader);
          break;
        case 14:
          field14 = SafeParcelReader.e(parcel, fieldHeader);
          break;
        case 15:
          field15 = SafeParcelReader.e(parcel, fieldHeader);
          break;
        // Numbers outside 2 to 15, including 1, go to w, and the loop moves on to the next header.
        default:
          SafeParcelReader.w(parcel, fieldHeader);
          break;
      }
    }
    SafeParcelReader.j(parcel, headerPos);
    // Argument order alone ties case numbers to constructor parameters, with field2 first and
    // field15 last, so reordering either list shifts every value.
    return new LongTextRecord(field2, field3, field4, field5, field6, field7, field8, field9, field10, field11, field12, field13, field14, field15);
  }

  /**
   * Returns a LongTextRecord array of the given length, all slots null.
   */
  @Override
  public final Object[] newArray(int size) {
    return new LongTextRecord[size];
  }
}
