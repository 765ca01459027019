/*
 * Lazily created, process-wide event channel over an RxJava PublishSubject. post sends an object
 * only to whoever is subscribed to getEvents at that moment, and earlier events are never replayed
 * to later subscribers.
 */
package app.ui2;

import io.reactivex.subjects.PublishSubject;

import io.reactivex.Observable;

public class EventBus {
    private static EventBus instance = null;

    private final PublishSubject<Object> subject;

    private EventBus() {
        subject = PublishSubject.create();
    }

    public static EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public Observable<Object> getEvents() {
        return subject;
    }

    public void post(Object event) {
        subject.onNext(event);
    }

}
