/*
 * Immutable record of a failure: the thrown exception, the event being handled and the subscriber
 * involved, each kept in a public final field.
 */
package app.event;

import org.greenrobot.eventbus.c_2;

public final class SubscriberFailure {
    public final Throwable throwable;
    public final Object causingEvent;
    public final Object causingSubscriber;

    public SubscriberFailure(c_2 eventBus, Throwable throwable, Object causingEvent,
                             Object causingSubscriber) {
        this.throwable = throwable;
        this.causingEvent = causingEvent;
        this.causingSubscriber = causingSubscriber;
    }
}
