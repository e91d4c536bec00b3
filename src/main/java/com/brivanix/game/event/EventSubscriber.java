/*
 * Base observer that subscribes itself to the shared main-thread event stream when constructed,
 * and ignores errors and completion.
 */
package com.brivanix.game.event;

import io.reactivex.observers.DisposableObserver;

public abstract class EventSubscriber<T> extends DisposableObserver<T> {
    public EventSubscriber() {
        EventBus.observable.subscribe((io.reactivex.Observer) this);
    }

    @Override
    public void onError(Throwable e) {

    }

    @Override
    public void onComplete() {

    }
}
