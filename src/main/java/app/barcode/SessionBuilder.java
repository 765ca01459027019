/*
 * Mutable, chainable builder for ScanMetadata. It holds three Boolean flags, a duration and a d5_2
 * version, and build passes the builder itself to ScanMetadata's constructor.
 */
package app.barcode;

public final class SessionBuilder {
    Boolean verbose;
    Boolean debug;
    Boolean active;
    Long durationMs;
    com.google.android.gms.internal.mlkit_vision_barcode.d5_2 version;

    public SessionBuilder() {
    }

    public final ScanMetadata build() {
        // The second constructor argument is always null from here.
        return new ScanMetadata(this, null);
    }

    public final SessionBuilder setVerbose(Boolean verbose) {
        this.verbose = verbose;
        return this;
    }

    public final SessionBuilder setDebug(Boolean debug) {
        this.debug = debug;
        return this;
    }

    public final SessionBuilder setActive(Boolean active) {
        this.active = active;
        return this;
    }

    public final SessionBuilder setDurationMs(Long durationMs) {
        // Masks off the sign bit: -1 becomes 9223372036854775807, so the stored duration is never
        // negative. A null argument throws NullPointerException when it is unboxed.
        this.durationMs = 0x7FFFFFFFFFFFFFFFL & durationMs;
        return this;
    }

    public final SessionBuilder setVersion(com.google.android.gms.internal.mlkit_vision_barcode.d5_2 version) {
        this.version = version;
        return this;
    }
}
