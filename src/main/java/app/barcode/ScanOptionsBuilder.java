/*
 * Chained builder for ScanOptions; build passes this builder to the ScanOptions constructor, which
 * copies its three fields.
 */
package app.barcode;

public final class ScanOptionsBuilder {
    Integer maxCount;
    ModelConfig config;
    DetectionMode mode;

    public final ScanOptionsBuilder setConfig(ModelConfig config) {
        this.config = config;
        return this;
    }

    /**
     * For example, -1 becomes 2147483647 and -5 becomes 2147483643, while a null argument throws
     * NullPointerException on unboxing.
     */
    public final ScanOptionsBuilder setMaxCount(Integer maxCount) {
        // Clears the sign bit so the stored count is never negative
        this.maxCount = maxCount & Integer.MAX_VALUE;
        return this;
    }

    public final ScanOptionsBuilder setMode(DetectionMode mode) {
        this.mode = mode;
        return this;
    }

    public final ScanOptions build() {
        return new ScanOptions(this, null);
    }
}
