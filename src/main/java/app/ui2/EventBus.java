package app.ui2;

import i9.a_2;

import u8.b_2;

/**
 * One shared instance, created on first call. post and getEvents both use the single subject held
 * here.
 */
public class EventBus {
    private static EventBus instance = null;

    private final a_2<Object> subject;

    private EventBus() {
        subject = a_2.n();
    }

    public static EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public b_2<Object> getEvents() {
        return subject;
    }

    public void post(Object event) {
        subject.f(event);
    }

}
