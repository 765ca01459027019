/*
 * Hands out LatencyReporter handles through one lazily created ModelFactory.
 */
package app.barcode;

public final class ModelManager {
    private static ModelFactory handleFactory;

    public static synchronized LatencyReporter getHandle(ModelDescriptor desc) {
        // The factory is created on the first request, and the synchronized methods keep two
        // threads from each making one.
        if (handleFactory == null) handleFactory = new ModelFactory(null);
        return (LatencyReporter) handleFactory.get(desc);
    }

    public static synchronized LatencyReporter getHandleByName(String name) {
        // Wraps the name in a built ModelDescriptor and reuses getHandle; the class lock is
        // reentrant, so the nested call does not block.
        return getHandle(ModelDescriptor.newBuilder(name).build());
    }
}
