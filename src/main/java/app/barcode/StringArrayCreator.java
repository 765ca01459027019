/*
 * Rebuilds a ModelOutputSpec from a Parcel, taking an int code from case 2 and a String array from
 * case 3 until dataPosition reaches headerPos.
 */
package app.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StringArrayCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int headerPos = SafeParcelReader.x(parcel);
    // code stays 0 and values stays null when their cases are absent; other numbers go to w.
    int code = 0;
    String[] values = null;
    while (parcel.dataPosition() < headerPos) {
      int fieldHeader = SafeParcelReader.q(parcel);
      switch (SafeParcelReader.k(fieldHeader)) {
        case 2:
          code = SafeParcelReader.s(parcel, fieldHeader);
          break;
        case 3:
          values = SafeParcelReader.f(parcel, fieldHeader);
          break;
        default:
          SafeParcelReader.w(parcel, fieldHeader);
          break;
      }
    }
    SafeParcelReader.j(parcel, headerPos);
    return new ModelOutputSpec(code, values);
  }

  /**
   * Returns a ModelOutputSpec array of the given length, all slots null.
   */
  @Override
  public final Object[] newArray(int size) {
    return new ModelOutputSpec[size];
  }
}
