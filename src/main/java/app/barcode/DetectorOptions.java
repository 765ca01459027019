/*
 * Holds five option values taken from an OptionsBuilder and exposes each one through a getter. All
 * fields are final, so an instance keeps the references it was built with.
 */
package app.barcode;

public final class DetectorOptions {

  private final ScanMetadata model;
  private final ModelKey settings;
  private final com.google.android.gms.internal.mlkit_vision_barcode.t0_2<com.google.android.gms.internal.mlkit_vision_barcode.f5_2> featureSupplier;
  private final com.google.android.gms.internal.mlkit_vision_barcode.t0_2<com.google.android.gms.internal.mlkit_vision_barcode.g5_2> detailSupplier;
  private final Config metadata;

  /**
   * Takes the builder's current values, so later setter calls on that builder do not reach this
   * instance, and unset builder fields arrive as null. Note that model comes from modelConfig and
   * settings from inputFormat.
   */
  DetectorOptions(OptionsBuilder builder) {
    this.model = builder.modelConfig;
    this.settings = builder.inputFormat;
    this.featureSupplier = builder.featureSupplier;
    this.detailSupplier = builder.detailSupplier;
    this.metadata = builder.metadata;
  }

  @com.google.android.gms.internal.mlkit_vision_barcode.k1_2(zza = 1)
  public final ScanMetadata getModel() {
    return model;
  }

  @com.google.android.gms.internal.mlkit_vision_barcode.k1_2(zza = 2)
  public final ModelKey getSettings() {
    return settings;
  }

  @com.google.android.gms.internal.mlkit_vision_barcode.k1_2(zza = 3)
  public final com.google.android.gms.internal.mlkit_vision_barcode.t0_2<com.google.android.gms.internal.mlkit_vision_barcode.f5_2> getFeatureSupplier() {
    return featureSupplier;
  }

  @com.google.android.gms.internal.mlkit_vision_barcode.k1_2(zza = 4)
  public final com.google.android.gms.internal.mlkit_vision_barcode.t0_2<com.google.android.gms.internal.mlkit_vision_barcode.g5_2> getDetailSupplier() {
    return detailSupplier;
  }

  @com.google.android.gms.internal.mlkit_vision_barcode.k1_2(zza = 5)
  public final Config getMetadata() {
    return metadata;
  }
}
