/*
 * Immutable value that keeps a type and a count taken from a ConfigBuilder. Equality and hashing
 * depend only on those two values, so two instances built with the same type and count are
 * interchangeable as map keys.
 */
package app.barcode;

import com.google.android.gms.common.internal.Objects;

public final class Config {
    private final com.google.android.gms.internal.mlkit_vision_barcode.c5_2 type;
    private final Integer count;
    private final Integer limit;
    private final Boolean enabled;

    /**
     * Copies type and count from the builder. Limit and enabled are set to null here and nowhere
     * else, so they never hold any other value. The second argument is not read.
     */
    Config(ConfigBuilder builder, EmptyMarkerA emptyMarkerA) {
        this.type = builder.type;
        this.count = builder.count;
        this.limit = null;
        this.enabled = null;
    }
    @com.google.android.gms.internal.mlkit_vision_barcode.k1_2(zza = 1)
    public final com.google.android.gms.internal.mlkit_vision_barcode.c5_2 getType() {
        return type;
    }
    @com.google.android.gms.internal.mlkit_vision_barcode.k1_2(zza = 2)
    public final Integer getCount() {
        return count;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Config)) {
            return false;
        }
        Config c = (Config) o;
        // Only type and count decide the result: the last two terms compare null with null and
        // always hold. hashCode below hashes the same two values, so the two methods stay
        // consistent.
        return Objects.equal(type, c.type) && Objects.equal(count, c.count) && Objects.equal(null, null)
        && Objects.equal(null, null);
    }
    @Override
    public final int hashCode() {
        return Objects.hashCode(type, count, null, null);
    }
}
