/*
 * Mutable, chainable builder for Request. Its fields are package-private, and the Request
 * constructor reads them directly. Each build makes a new Request from the current values, so one
 * builder can be changed and built again, as EventEncoder does on every encode.
 */
package app.barcode;

public final class RequestBuilder {
    String name;
    String model;
    Boolean offline;
    Boolean metered;
    Boolean cacheable;
    com.google.android.gms.internal.mlkit_vision_barcode.t0_2<String> labels;
    String source;
    String language;
    String region;
    Integer timeoutMs;

    public RequestBuilder() {
    }
    /**
     * The null second argument fills Request's ConstructorTag parameter, which Request does not
     * read.
     */
    public final Request build() {
        return new Request(this, null);
    }
    public final RequestBuilder setName(String name) {
        this.name = name;
        return this;
    }
    public final RequestBuilder setModel(String model) {
        this.model = model;
        return this;
    }
    public final RequestBuilder setOffline(Boolean offline) {
        this.offline = offline;
        return this;
    }
    public final RequestBuilder setMetered(Boolean metered) {
        this.metered = metered;
        return this;
    }
    public final RequestBuilder setCacheable(Boolean cacheable) {
        this.cacheable = cacheable;
        return this;
    }
    public final RequestBuilder setLabels(com.google.android.gms.internal.mlkit_vision_barcode.t0_2<String> labels) {
        this.labels = labels;
        return this;
    }
    public final RequestBuilder setSource(String source) {
        this.source = source;
        return this;
    }
    public final RequestBuilder setLanguage(String language) {
        this.language = language;
        return this;
    }
    public final RequestBuilder setRegion(String region) {
        this.region = region;
        return this;
    }
    public final RequestBuilder setTimeoutMs(Integer timeoutMs) {
        // Clears the sign bit so the stored timeout is never negative: -5 becomes 2147483643, and
        // Integer.MIN_VALUE becomes 0. A null argument throws NullPointerException on unboxing.
        this.timeoutMs = 0x7FFFFFFF & timeoutMs.intValue();
        return this;
    }
}
