/*
 * Collects the inputs for a ModelConfig through chained setters, each of which returns this
 * builder. build then passes the builder itself to ModelConfig's constructor, which copies the
 * fields. Any field left unset stays null, and one builder can build several configs.
 */
package app.barcode;

import com.google.android.gms.internal.mlkit_vision_barcode.d5_2;
import com.google.android.gms.internal.mlkit_vision_barcode.f5_2;
import com.google.android.gms.internal.mlkit_vision_barcode.g5_2;
import com.google.android.gms.internal.mlkit_vision_barcode.t0_2;

public final class ModelConfigBuilder {
    d5_2 label;
    Boolean flag;
    ModelKey key;
    t0_2<f5_2> detections;
    t0_2<g5_2> tracking;

    public final ModelConfigBuilder setKey(ModelKey key) {
        this.key = key;
        return this;
    }

    public final ModelConfigBuilder setFlag(Boolean flag) {
        this.flag = flag;
        return this;
    }

    public final ModelConfigBuilder setLabel(d5_2 label) {
        this.label = label;
        return this;
    }

    public final ModelConfigBuilder setTracking(t0_2<g5_2> tracking) {
        this.tracking = tracking;
        return this;
    }

    public final ModelConfigBuilder setDetections(t0_2<f5_2> detections) {
        this.detections = detections;
        return this;
    }

    public final ModelConfig build() {
        // The null second argument fills the constructor's BuilderTag slot.
        return new ModelConfig(this, null);
    }
}
