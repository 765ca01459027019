/*
 * Immutable holder of a single d5_2 version copied from VersionHolderBuilder. The second
 * constructor argument is not read.
 */
package app.barcode;

public final class VersionHolder {
    private final com.google.android.gms.internal.mlkit_vision_barcode.d5_2 version;

    VersionHolder(VersionHolderBuilder builder, EmptyMarkerB emptyMarkerB) {
        this.version = builder.version;
    }
    /**
     * Its only getter, with k1_2 number 1.
     */
    @com.google.android.gms.internal.mlkit_vision_barcode.k1_2(zza = 1)
    public final com.google.android.gms.internal.mlkit_vision_barcode.d5_2 getVersion() {
        return version;
    }
}
