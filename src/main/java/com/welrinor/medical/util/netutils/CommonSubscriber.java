package com.welrinor.medical.util.netutils;

import rx.Subscriber;

/**
 * The subscriber every network call hands its replies to; callers override onCompleted, onError and onNext.
 */
public abstract class CommonSubscriber<T> extends Subscriber<T> {
}
