/*
 * Provides an app-wide publish/subscribe channel: post pushes any object into one serialized
 * PublishSubject, and toObserverable returns that stream filtered to one class. Subscribers
 * receive only events posted after they subscribe.
 */
package com.welrinor.medical.util;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

public class RxBus {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile RxBus mInstance = null;
    private final Subject bus;

    public static RxBus getInstance() {
        RxBus rxbus = mInstance;
        if (rxbus == null) {
            synchronized (RxBus.class) {
                rxbus = mInstance;
                if (rxbus == null) {
                    rxbus = new RxBus();
                    mInstance = rxbus;
                }
            }
        }
        return rxbus;
    }

    /**
     * Public, so new RxBus() builds a separate bus whose events the getInstance bus never carries.
     */
    public RxBus() {
        // Serializing lets post be called from several threads without overlapping onNext calls.
        bus = new SerializedSubject<>(PublishSubject.create());
    }
    public void post(Object event) {
        bus.onNext(event);
    }
    public <T> Observable<T> toObserverable(Class<T> eventType) {
        return bus.ofType(eventType);
    }

}
