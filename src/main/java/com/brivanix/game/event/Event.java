/*
 * Immutable message for the event bus: an int code, two int arguments and an optional object,
 * which default to zeros and null.
 */
package com.brivanix.game.event;

public class Event {
    public final int what;
    public final int arg1;
    public final int arg2;
    public final Object obj;

    public Event(int what) {
        this(what, 0, 0, null);
    }

    public Event(int what, Object obj) {
        this(what, 0, 0, obj);
    }

    public Event(int what, int arg1, int arg2, Object obj) {
        this.what = what;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.obj = obj;
    }
}
