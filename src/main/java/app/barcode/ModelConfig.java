/*
 * Holds a label, a Boolean flag, a ModelKey and two t0_2 collections taken from
 * ModelConfigBuilder, plus extraFlag and extra, which the constructor sets to null; every field is
 * final. equals compares all seven fields pairwise through ObjectUtils.equal, and hashCode hashes
 * the same seven, so the two stay consistent. Each getter carries a k1_2 annotation with its own
 * zza number.
 */
package app.barcode;

import com.google.android.gms.internal.mlkit_vision_barcode.d5_2;
import com.google.android.gms.internal.mlkit_vision_barcode.f5_2;
import com.google.android.gms.internal.mlkit_vision_barcode.g5_2;
import com.google.android.gms.internal.mlkit_vision_barcode.k1_2;
import com.google.android.gms.internal.mlkit_vision_barcode.t0_2;

import util.ObjectUtils;

public final class ModelConfig {

    private final d5_2 label;

    private final Boolean extraFlag;

    private final Boolean flag;

    private final DeletionBuffer extra;

    private final ModelKey key;

    private final t0_2<f5_2> detections;

    private final t0_2<g5_2> tracking;

    @Override
    public final boolean equals(Object obj) {
        // A reference to this same object matches at once, and any non-ModelConfig argument,
        // including null, fails the instanceof check and returns false.
        if (obj == this) return true;
        if (!(obj instanceof ModelConfig)) return false;
        ModelConfig other = (ModelConfig) obj;
        // Fields are compared in declaration order, and the method returns false at the first pair
        // that differs.
        if (!ObjectUtils.equal(this.label, other.label)) return false;
        if (!ObjectUtils.equal(this.extraFlag, other.extraFlag)) return false;
        if (!ObjectUtils.equal(this.flag, other.flag)) return false;
        if (!ObjectUtils.equal(this.extra, other.extra)) return false;
        if (!ObjectUtils.equal(this.key, other.key)) return false;
        if (!ObjectUtils.equal(this.detections, other.detections)) return false;
        return ObjectUtils.equal(this.tracking, other.tracking);
    }

    @Override
    public final int hashCode() {
        // Must list the same fields that equals compares, so adding a field means adding it to
        // both methods.
        return ObjectUtils.hash(this.label, this.extraFlag, this.flag, this.extra, this.key, this.detections, this.tracking);
    }

    /**
     * Copies the builder's fields at build time, so later setter calls on the builder do not alter
     * this config; builderTag is not read.
     */
    ModelConfig(ModelConfigBuilder builder, BuilderTag builderTag) {
        this.label = builder.label;
        // Not settable through the builder; always null
        this.extraFlag = null;
        this.flag = builder.flag;
        // Like extraFlag, extra has no builder field and stays null for every instance.
        this.extra = null;
        this.key = builder.key;
        this.detections = builder.detections;
        this.tracking = builder.tracking;
    }

    @k1_2(zza = 6)
    public final t0_2<f5_2> getDetections() {
        return this.detections;
    }

    @k1_2(zza = 7)
    public final t0_2<g5_2> getTracking() {
        return this.tracking;
    }

    @k1_2(zza = 1)
    public final d5_2 getLabel() {
        return this.label;
    }

    @k1_2(zza = 5)
    public final ModelKey getKey() {
        return this.key;
    }

    @k1_2(zza = 3)
    public final Boolean getFlag() {
        return this.flag;
    }
}
