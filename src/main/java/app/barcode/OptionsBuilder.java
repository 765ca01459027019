/*
 * Collects five option values through chained setters, each of which returns this. build then
 * turns those values into a DetectorOptions.
 */
package app.barcode;

public final class OptionsBuilder {
  /**
   * These fields are package-private so the DetectorOptions constructor can read them directly;
   * any left unset arrive there as null.
   */
  ScanMetadata modelConfig;
  ModelKey inputFormat;
  com.google.android.gms.internal.mlkit_vision_barcode.t0_2<com.google.android.gms.internal.mlkit_vision_barcode.f5_2> featureSupplier;
  com.google.android.gms.internal.mlkit_vision_barcode.t0_2<com.google.android.gms.internal.mlkit_vision_barcode.g5_2> detailSupplier;
  Config metadata;

  /**
   * Each call makes a new DetectorOptions from the current values, so one builder can yield
   * several, and later setter calls leave already built ones unchanged.
   */
  public final DetectorOptions build() {
    return new DetectorOptions(this);
  }

  public final OptionsBuilder setFeatureSupplier(com.google.android.gms.internal.mlkit_vision_barcode.t0_2<com.google.android.gms.internal.mlkit_vision_barcode.f5_2> featureSupplier) {
    this.featureSupplier = featureSupplier;
    return this;
  }

  public final OptionsBuilder setDetailSupplier(com.google.android.gms.internal.mlkit_vision_barcode.t0_2<com.google.android.gms.internal.mlkit_vision_barcode.g5_2> detailSupplier) {
    this.detailSupplier = detailSupplier;
    return this;
  }

  public final OptionsBuilder setMetadata(Config metadata) {
    this.metadata = metadata;
    return this;
  }

  public final OptionsBuilder setModelConfig(ScanMetadata modelConfig) {
    this.modelConfig = modelConfig;
    return this;
  }

  public final OptionsBuilder setInputFormat(ModelKey inputFormat) {
    this.inputFormat = inputFormat;
    return this;
  }
}
