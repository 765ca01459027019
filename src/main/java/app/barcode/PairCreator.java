/*
 * Rebuilds a CoordinatePair from a Parcel, taking value1 from case 2 and value2 from case 3 until
 * dataPosition reaches headerPos.
 */
package app.barcode;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class PairCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int headerPos = SafeParcelReader.x(parcel);
    // Both values stay 0.0 when their case is absent, and any other number goes to w.
    double value1 = 0.0;
    double value2 = 0.0;
    while (parcel.dataPosition() < headerPos) {
      int fieldHeader = SafeParcelReader.q(parcel);
      switch (SafeParcelReader.k(fieldHeader)) {
        case 2:
          value1 = SafeParcelReader.n(parcel, fieldHeader);
          break;
        case 3:
          value2 = SafeParcelReader.n(parcel, fieldHeader);
          break;
        default:
          SafeParcelReader.w(parcel, fieldHeader);
          break;
      }
    }
    SafeParcelReader.j(parcel, headerPos);
    return new CoordinatePair(value1, value2);
  }

  /**
   * Returns a CoordinatePair array of the given length, all slots null.
   */
  @Override
  public final Object[] newArray(int size) {
    return new CoordinatePair[size];
  }
}
