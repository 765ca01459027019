/*
 * Immutable holder exposing one event object through a public final field.
 */
package app.event;

import org.greenrobot.eventbus.c_2;

public final class EventHolder {
    public final Object event;

    public EventHolder(c_2 eventBus, Object event) {
        this.event = event;
    }
}
