/*
 * Lazily creates one shared instance; because getInstance is synchronized, concurrent first calls
 * cannot build two.
 */
package app.barcode;

public final class InstanceHolder {
    private static InstanceHolder holder;

    private InstanceHolder() {
    }

    public static synchronized InstanceHolder getInstance() {
        if (holder == null) {
            holder = new InstanceHolder();
        }
        return holder;
    }
}
