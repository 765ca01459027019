/*
 * Forwards four string comparisons to one static backend, which is set to a NullBackend when the
 * class loads. It also adds gated prefix and suffix variants that first look up an id in a static
 * IdGuard. Both statics are shared by every caller. A gated call returns 0 whenever the id is not
 * in the guard's set, and then the backend is never called.
 */
package app.gate;

import java.util.HashSet;
import java.util.Set;

/**
 * Routes string comparisons to a backend. The gated variants return 0 unless
 * the given id has been registered with the guard.
 */
public class Gate {
    private static IdGuard guard;
    private static Backend backend;

    static {
        guard = new IdGuard();
        backend = new NullBackend();
    }

    static public int prefixLength( String x, String y ) {
        return backend.prefixLength(x, y);
    }
    static public int gatedPrefixLength( String x, String y, int id ) {
        return guard.contains(id) ? prefixLength( x, y ) : 0;
    }

    static public int distance( String x, String y ) {
        return backend.distance(x, y);
    }

    static public int suffixLength( String x, String y ) {
        return backend.suffixLength(x, y);
    }
    static public int gatedSuffixLength( String x, String y, int id ) {
        return guard.contains(id) ? suffixLength( x, y ) : 0;
    }

    static public int similarity( String x, String y ) {
        return backend.similarity(x, y);
    }

    public static class IdGuard {
        private Set<Integer> ids;

        public IdGuard() {
            ids = new HashSet<Integer>();
        }

        boolean contains(int id) {
            return ids.contains(id);
        }
    }
}
