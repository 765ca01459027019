/*
 * Chainable builder for VersionHolder. build passes null as the holder's second constructor
 * argument, which the holder does not read.
 */
package app.barcode;

public final class VersionHolderBuilder {
    com.google.android.gms.internal.mlkit_vision_barcode.d5_2 version;
    public final VersionHolderBuilder setVersion(com.google.android.gms.internal.mlkit_vision_barcode.d5_2 version) {
        this.version = version;
        return this;
    }

    public final VersionHolder build() {
        return new VersionHolder(this, null);
    }
}
