/*
 * Chained builder for ModelKey; detections stays null unless set, and build hands this builder to
 * ModelKey's constructor with a null tag.
 */
package app.barcode;

import com.google.android.gms.internal.mlkit_vision_barcode.h5_2;
import com.google.android.gms.internal.mlkit_vision_barcode.t0_2;

public final class ModelKeyBuilder {
    t0_2<h5_2> detections;

    public final ModelKeyBuilder setDetections(t0_2<h5_2> detections) {
        this.detections = detections;
        return this;
    }

    public final ModelKey build() {
        return new ModelKey(this, null);
    }
}
