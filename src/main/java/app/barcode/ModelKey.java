/*
 * Value wrapper around one t0_2 of h5_2, built by ModelKeyBuilder. equals and hashCode both depend
 * only on that one field, so they stay consistent. The getter is tagged k1_2 with zza 1.
 */
package app.barcode;

import com.google.android.gms.internal.mlkit_vision_barcode.h5_2;
import com.google.android.gms.internal.mlkit_vision_barcode.k1_2;
import com.google.android.gms.internal.mlkit_vision_barcode.t0_2;

import util.ObjectUtils;

public final class ModelKey {

    private final t0_2<h5_2> detections;

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof ModelKey)) return false;
        ModelKey other = (ModelKey) obj;
        return ObjectUtils.equal(this.detections, other.detections);
    }

    @Override
    public final int hashCode() {
        return ObjectUtils.hash(this.detections);
    }

    /**
     * Takes the builder's current detections; constructorTagB is not read.
     */
    ModelKey(ModelKeyBuilder builder, ConstructorTagB constructorTagB) {
        this.detections = builder.detections;
    }

    @k1_2(zza = 1)
    public final t0_2<h5_2> getDetections() {
        return this.detections;
    }
}
