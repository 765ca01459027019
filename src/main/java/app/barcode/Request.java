/*
 * Immutable snapshot of ten request attributes, copied field by field from a RequestBuilder. Each
 * getter carries a k1_2 annotation with its own number, drawn from 1, 2, 4, 5 and 8 to 13.
 * EventEncoder builds one of these on every encode, and getRegion there reads the region back from
 * it.
 */
package app.barcode;

public final class Request {
    private final String name;
    private final String model;
    private final String source;
    private final String language;
    private final String region;
    private final com.google.android.gms.internal.mlkit_vision_barcode.t0_2<String> labels;
    private final Boolean offline;
    private final Boolean cacheable;
    private final Boolean metered;
    /**
     * Non-negative whenever it was set through RequestBuilder.setTimeoutMs, which clears the sign
     * bit. It is null if that setter was never called.
     */
    private final Integer timeoutMs;

    /**
     * Only the builder is read. The tag argument is not used, and RequestBuilder passes null for
     * it.
     */
    Request(RequestBuilder requestBuilder, ConstructorTag constructorTag) {
        name = requestBuilder.name;
        model = requestBuilder.model;
        language = requestBuilder.language;
        region = requestBuilder.region;
        labels = requestBuilder.labels;
        source = requestBuilder.source;
        offline = requestBuilder.offline;
        cacheable = requestBuilder.cacheable;
        metered = requestBuilder.metered;
        timeoutMs = requestBuilder.timeoutMs;
    }

    @com.google.android.gms.internal.mlkit_vision_barcode.k1_2(zza = 8)
    public final com.google.android.gms.internal.mlkit_vision_barcode.t0_2<String> getLabels() {
        return labels;
    }
    @com.google.android.gms.internal.mlkit_vision_barcode.k1_2(zza = 10)
    public final Boolean getOffline() {
        return offline;
    }
    @com.google.android.gms.internal.mlkit_vision_barcode.k1_2(zza = 12)
    public final Boolean getMetered() {
        return metered;
    }
    @com.google.android.gms.internal.mlkit_vision_barcode.k1_2(zza = 1)
    public final String getName() {
        return name;
    }
    @com.google.android.gms.internal.mlkit_vision_barcode.k1_2(zza = 2)
    public final String getModel() {
        return model;
    }
    @com.google.android.gms.internal.mlkit_vision_barcode.k1_2(zza = 4)
    public final String getLanguage() {
        return language;
    }
    @com.google.android.gms.internal.mlkit_vision_barcode.k1_2(zza = 5)
    public final String getRegion() {
        return region;
    }
    @com.google.android.gms.internal.mlkit_vision_barcode.k1_2(zza = 13)
    public final Integer getTimeoutMs() {
        return timeoutMs;
    }
    @com.google.android.gms.internal.mlkit_vision_barcode.k1_2(zza = 11)
    public final Boolean getCacheable() {
        return cacheable;
    }
    @com.google.android.gms.internal.mlkit_vision_barcode.k1_2(zza = 9)
    public final String getSource() {
        return source;
    }
}
