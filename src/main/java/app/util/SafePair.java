/*
 * Pair subtype with null-aware value equality and hashing on both elements at every API level.
 */
package app.util;

import android.os.Build;
import android.util.Pair;

public class SafePair<F, S> extends Pair<F, S> {
    public SafePair(F f, S s) {
        super(f, s);
    }

    /**
     * Own equals and hashCode for API 16 and below; newer versions use Pair's.
     */

    @Override
    public boolean equals(Object o) {

        if (Build.VERSION.SDK_INT > 16) return super.equals(o);

        if (!(o instanceof android.util.Pair)) {
            return false;
        }
        android.util.Pair<?, ?> p = (android.util.Pair<?, ?>) o;
        // Fields match when both are the same reference, including both null, or when equals
        // agrees; any android.util.Pair can compare equal, not only SafePair.
        return (p.first == first || (p.first != null && p.first.equals(first)))
                && (p.second == second || (p.second != null && p.second.equals(second)));
    }

    @Override
    public int hashCode() {
        if (Build.VERSION.SDK_INT > 16) return super.hashCode();
        // XOR of the two field hashes, with null counted as 0, so pairs equal under the rule above
        // share a hash; a pair of two equal elements always hashes to 0.
        return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
    }
}
