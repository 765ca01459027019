/*
 * Declares four string comparisons, each returning an int, that Gate delegates to.
 */
package app.gate;

interface Backend {
    int similarity( String x, String y );
    int distance( String x, String y );
    int prefixLength( String x, String y );
    int suffixLength( String x, String y );
}
