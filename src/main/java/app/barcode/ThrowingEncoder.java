/*
 * Singleton encoder whose a method always throws EncodingException naming the class of its first
 * argument. The cast of o2 to c_2 comes first, so any other type fails with ClassCastException
 * instead.
 */
package app.barcode;

import com.google.firebase.encoders.EncodingException;

public final class ThrowingEncoder implements com.google.firebase.encoders.b_2 {
  public static final ThrowingEncoder INSTANCE = new ThrowingEncoder();

  private ThrowingEncoder() {}

  @Override
  public final void a(Object o, Object o2) {
    com.google.firebase.encoders.c_2 context = (com.google.firebase.encoders.c_2) o2;
    int i = com.google.android.gms.internal.mlkit_vision_barcode.n1_2.e;
    // getCanonicalName is null for anonymous classes, so String.valueOf turns it into "null" and
    // the message ends with that word.
    String name = String.valueOf(o.getClass().getCanonicalName());
    throw new EncodingException(name.length()!=0 ? "Couldn't find encoder for type ".concat(name) : new String("Couldn't find encoder for type "));
  }
}
