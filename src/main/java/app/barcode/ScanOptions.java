/*
 * Holds a ModelConfig, an Integer maxCount and a DetectionMode copied from ScanOptionsBuilder at
 * build time. The getters that expose them are tagged k1_2 with zza 1, 2 and 3.
 */
package app.barcode;

import com.google.android.gms.internal.mlkit_vision_barcode.k1_2;

public final class ScanOptions {

    private final ModelConfig config;

    private final Integer maxCount;

    private final DetectionMode mode;

    /**
     * builderTag is unused, and later builder changes do not reach this object.
     */
    ScanOptions(ScanOptionsBuilder builder, BuilderTag builderTag) {
        this.config = builder.config;
        this.maxCount = builder.maxCount;
        this.mode = builder.mode;
    }

    @k1_2(zza = 1)
    public final ModelConfig getConfig() {
        return this.config;
    }

    @k1_2(zza = 3)
    public final DetectionMode getMode() {
        return this.mode;
    }

    @k1_2(zza = 2)
    public final Integer getMaxCount() {
        return this.maxCount;
    }
}
