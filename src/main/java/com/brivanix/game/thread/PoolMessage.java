package com.brivanix.game.thread;

/**
 * A message for PoolHandler, like android.os.Message: obtain one from the pool; the queue recycles
 * it after dispatch or removal.
 */
public final class PoolMessage {
    public int what;
    public int arg1;
    public int arg2;
    public Object obj;

    Runnable callback;
    PoolHandler target;
    long when;
    /** Next message in the queue, or in the pool while recycled. */
    PoolMessage next;
    private boolean inUse;

    private static final Object POOL_LOCK = new Object();
    private static final int MAX_POOL_SIZE = 50;
    private static PoolMessage pool;
    private static int poolSize;

    public static PoolMessage obtain() {
        synchronized (POOL_LOCK) {
            if (pool != null) {
                PoolMessage m = pool;
                pool = m.next;
                m.next = null;
                poolSize--;
                return m;
            }
        }
        return new PoolMessage();
    }

    public static PoolMessage obtain(PoolHandler target) {
        PoolMessage m = obtain();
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
