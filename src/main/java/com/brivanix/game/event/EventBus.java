package com.brivanix.game.event;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

public class EventBus {

    /**
     * A PublishSubject delivers only events posted after an observer subscribes; nothing is
     * replayed. It is serialized, so posts from several threads reach it one at a time.
     */
    public final static Subject<Event> subject = PublishSubject.<Event>create().toSerialized();

    /**
     * Observers always receive events on the main thread, whatever thread called post.
     */
    public final static Observable<Event> observable = subject
            .subscribeOn(Schedulers.single())
            .observeOn(AndroidSchedulers.mainThread());

    public static void post(Event event) {
        subject.onNext(event);
    }
}
