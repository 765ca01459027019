/*
 * Mutable builder that collects a type and a count, then passes itself to Config's constructor,
 * which reads both fields directly.
 */
package app.barcode;

public final class ConfigBuilder {
    com.google.android.gms.internal.mlkit_vision_barcode.c5_2 type;
    Integer count;

    public final ConfigBuilder setType(com.google.android.gms.internal.mlkit_vision_barcode.c5_2 type) {
        this.type = type;
        return this;
    }
    public final ConfigBuilder setCount(Integer count) {
        // Clears the sign bit, so a count of -1 is stored as 2147483647 and any stored count is
        // non-negative. A null argument throws NullPointerException when it is unboxed.
        this.count = 0x7FFFFFFF & count.intValue();
        return this;
    }

    public final Config build() {
        return new Config(this, null);
    }
}
