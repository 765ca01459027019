/*
 * Implements Backend with methods that ignore both strings and return 0, so Gate's ungated and
 * gated calls yield 0 while it is installed.
 */
package app.gate;

/**
 * Backend that returns 0 for every comparison.
 */
class NullBackend implements Backend {
    @Override
    public int similarity(String x, String y) {
        return 0;
    }

    @Override
    public int distance(String x, String y) {
        return 0;
    }

    @Override
    public int prefixLength(String x, String y) {
        return 0;
    }

    @Override
    public int suffixLength(String x, String y) {
        return 0;
    }
}
