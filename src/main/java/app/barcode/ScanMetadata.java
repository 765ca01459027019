/*
 * Holds five fields copied from a SessionBuilder at construction and renamed on the way:
 * durationMs becomes timestamp, version becomes label, and active, verbose and debug become first,
 * second and third. Each getter carries a k1_2 annotation with its own zza number, from 1 through
 * 5.
 */
package app.barcode;

import com.google.android.gms.internal.mlkit_vision_barcode.d5_2;
import com.google.android.gms.internal.mlkit_vision_barcode.k1_2;

public final class ScanMetadata {

    private final d5_2 label;

    private final Boolean second;

    private final Boolean third;

    private final Boolean first;

    private final Long timestamp;

    /**
     * markerTag is not read; only the builder's values are kept, so later builder changes do not
     * reach this object.
     */
    ScanMetadata(SessionBuilder builder, MarkerTag markerTag) {
        this.timestamp = builder.durationMs;
        this.label = builder.version;
        this.first = builder.active;
        this.second = builder.verbose;
        this.third = builder.debug;
    }

    @k1_2(zza = 2)
    public final d5_2 getLabel() {
        return this.label;
    }

    @k1_2(zza = 4)
    public final Boolean getSecond() {
        return this.second;
    }

    @k1_2(zza = 5)
    public final Boolean getThird() {
        return this.third;
    }

    @k1_2(zza = 3)
    public final Boolean getFirst() {
        return this.first;
    }

    @k1_2(zza = 1)
    public final Long getTimestamp() {
        return this.timestamp;
    }
}
