/*
 * Serves as InstanceCache's create hook, building a LatencyReporter for a ModelDescriptor key. The
 * reporter pairs a ModelSource for that descriptor with the application context, the
 * SharedComponent from ComponentContext and the descriptor's name.
 */
package app.barcode;

import core.ComponentContext;
import core.InstanceCache;
import core.SharedComponent;

final class ModelFactory extends InstanceCache {
    ModelFactory(ConstructorTagA tagA) {
    }

    @Override
    protected final Object create(Object key) {
        // Keys must be ModelDescriptor instances; any other key type throws ClassCastException
        // here.
        ModelDescriptor descriptor = (ModelDescriptor) key;
        ComponentContext componentContext = ComponentContext.getInstance();
        ModelSource modelSource = new ModelSource(ComponentContext.getInstance().getApplicationContext(), descriptor);
        return new LatencyReporter(componentContext.getApplicationContext(), componentContext.get(SharedComponent.class), modelSource, descriptor.getName());
    }
}
