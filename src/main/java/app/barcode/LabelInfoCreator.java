/*
 * Rebuilds a TaggedTextRecord from a Parcel, taking an int tag from case 2 and three strings from
 * cases 3, 4 and 5 until dataPosition reaches headerPos.
 */
package app.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class LabelInfoCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int headerPos = SafeParcelReader.x(parcel);
    // tag stays 0 and the texts stay null when their cases are absent; any other number, 1
    // included, goes to w.
    int tag = 0;
    String firstText = null;
    String secondText = null;
    String thirdText = null;
    while (parcel.dataPosition() < headerPos) {
      int fieldHeader = SafeParcelReader.q(parcel);
      switch (SafeParcelReader.k(fieldHeader)) {
        case 2:
          tag = SafeParcelReader.s(parcel, fieldHeader);
          break;
        case 3:
          firstText = SafeParcelReader.e(parcel, fieldHeader);
          break;
        case 4:
          secondText = SafeParcelReader.e(parcel, fieldHeader);
          break;
        case 5:
          thirdText = SafeParcelReader.e(parcel, fieldHeader);
          break;
        default:
          SafeParcelReader.w(parcel, fieldHeader);
          break;
      }
    }
    SafeParcelReader.j(parcel, headerPos);
    return new TaggedTextRecord(tag, firstText, secondText, thirdText);
  }

  /**
   * Returns a TaggedTextRecord array of the given length, all slots null.
   */
  @Override
  public final Object[] newArray(int size) {
    return new TaggedTextRecord[size];
  }
}
