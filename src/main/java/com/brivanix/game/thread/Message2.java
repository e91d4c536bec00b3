package com.brivanix.game.thread;

/**
 * A message for Handler2, like android.os.Message: obtain one from the pool; the queue recycles
 * it after dispatch or removal.
 */
public final class Message2 {
    public int what;
    public int arg1;
    public int arg2;
    public Object obj;

    Runnable callback;
    Handler2 target;
    long when;
    /** Next message in the queue, or in the pool while recycled. */
    Message2 next;
    private boolean inUse;

    private static final Object POOL_LOCK = new Object();
    private static final int MAX_POOL_SIZE = 50;
    private static Message2 pool;
    private static int poolSize;

    public static Message2 obtain() {
        synchronized (POOL_LOCK) {
            if (pool != null) {
                Message2 m = pool;
                pool = m.next;
                m.next = null;
                poolSize--;
                return m;
            }
        }
        return new Message2();
    }

    public static Message2 obtain(Handler2 target) {
        Message2 m = obtain();
        m.target = target;
        return m;
    }

    boolean isInUse() {
        return inUse;
    }

    void markInUse() {
        inUse = true;
    }

    /**
     * Clears every field and returns the message to the pool. Safe to call without the queue's
     * lock.
     */
    public void recycle() {
        what = 0;
        arg1 = 0;
        arg2 = 0;
        obj = null;
        callback = null;
        target = null;
        when = 0;
        inUse = false;
        synchronized (POOL_LOCK) {
            if (poolSize < MAX_POOL_SIZE) {
                next = pool;
                pool = this;
                poolSize++;
            } else {
                next = null;
            }
        }
    }
}
