package com.brivanix.game.thread;

import android.os.SystemClock;

/**
 * All handlers share the single MessageQueue.instance. At most one message per handler runs at a
 * time.
 */
public class Handler2 {
    public interface Interceptor {
        boolean intercept(Message2 message);
    }

    final Interceptor interceptor;
    MessageQueue queue;
    boolean async;

    public Handler2() {
        this(null);
    }

    public Handler2(Interceptor interceptor) {
        this.interceptor = interceptor;
        queue = MessageQueue.instance;
    }

    /**
     * Callback messages skip both the interceptor and handleMessage. An interceptor returning true
     * consumes the message.
     */
    public void dispatchMessage(Message2 msg) {
        if (msg.callback != null) {
            runCallback(msg);
        } else {
            if (interceptor != null && interceptor.intercept(msg)) {
                return;
            }
            handleMessage(msg);
        }
    }

    /**
     * No-op by default. Subclasses override it to handle messages.
     */
    public void handleMessage(Message2 msg) {
    }

    private static void runCallback(Message2 msg) {
        msg.callback.run();
    }

    public boolean sendMessageAtTime2(Message2 msg, long uptimeMillis) {
        return enqueueMessage(msg, uptimeMillis);
    }

    public final Message2 obtainMessage() {
        return Message2.obtain(this);
    }

    public final boolean post(Runnable r) {
        return sendMessageDelayed(obtainMessageForRunnable(r), 0);
    }

    public final boolean sendMessage(Message2 msg) {
        return sendMessageDelayed(msg, 0L);
    }

    public final boolean sendEmptyMessage(int what) {
        return sendEmptyMessageDelayed(what, 0L);
    }

    /**
     * The message has no target yet. enqueueMessage sets it to this handler.
     */
    public final boolean sendEmptyMessageDelayed(int what, long delayMillis) {
        Message2 msg = Message2.obtain();
        msg.what = what;
        return sendMessageDelayed(msg, delayMillis);
    }


    /**
     * Negative delays are clamped to 0, making the message due at once. Times use uptimeMillis.
     */
    public final boolean sendMessageDelayed(Message2 msg, long delayMillis) {
        if (delayMillis < 0) {
            delayMillis = 0;
        }
        return sendMessageAtTime2(msg, SystemClock.uptimeMillis() + delayMillis);
    }

    /**
     * Only affects messages still queued. One already handed to a worker is out of the list.
     */
    public final void removeMessages(int what) {
        queue.removeMessages(this, what, null);
    }

    private static Message2 obtainMessageForRunnable(Runnable r) {
        Message2 m = Message2.obtain();
        m.callback = r;
        return m;
    }

    private boolean enqueueMessage(Message2 msg, long uptimeMillis) {
        if (queue == null) {
            RuntimeException e = new RuntimeException(
                    this + " sendMessageAtTime() called with no thread pool");
            return false;
        }
        // The queue rejects target-less messages and routes each one back through its target.
        msg.target = this;
        return queue.enqueueMessage(msg, uptimeMillis);
    }

}
