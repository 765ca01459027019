/*
 * Mutable holder of six ints, a flag and a name, written to a Parcel under numbers 2 to 9 in
 * declaration order, with nothing under number 1.
 */
package app.barcode;

import android.os.Parcel;
import android.os.Parcelable;

public final class ModelOptions extends r3.a_2 {

  public static final Parcelable.Creator<ModelOptions> CREATOR = new ModelOptionsCreator();
  public int width;
  public int height;
  public int left;
  public int top;
  public int right;
  public int bottom;
  public boolean isValid;
  public String name;

  /**
   * Leaves every field at its Java default: the ints 0, isValid false and name null.
   */
  public ModelOptions() {
  }

  public ModelOptions(int width, int height, int left, int top, int right, int bottom, boolean isValid, String name) {
    this.width = width;
    this.height = height;
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
    this.isValid = isValid;
    this.name = name;
  }

  @Override
  public final void writeToParcel(Parcel dest, int size) {
    int pos = r3.b_2.a(dest);
    r3.b_2.k(dest, 2, width);
    r3.b_2.k(dest, 3, height);
    r3.b_2.k(dest, 4, left);
    r3.b_2.k(dest, 5, top);
    r3.b_2.k(dest, 6, right);
    r3.b_2.k(dest, 7, bottom);
    r3.b_2.c(dest, 8, isValid);
    r3.b_2.p(dest, 9, name, false);
    r3.b_2.b(dest, pos);
  }

}
