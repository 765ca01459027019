/*
 * Subclass of h5_2 over p00 whose constructor ignores its n00 argument and passes p00.zzl up.
 */
package com.google.android.gms.internal.mlkit_vision_internal_vkp;

public final class o00 extends h5_2<p00, o00> implements w6_2 {
    o00(n00 ignored) {
        super(p00.zzl);
    }
}
