/*
 * Handler-like front end for MessageQueue's shared worker pool. Send methods stamp this handler as
 * the target and enqueue at a SystemClock.uptimeMillis-based time. Later a worker calls
 * dispatchMessage, which runs a posted Runnable, or otherwise gives the interceptor first refusal
 * before handleMessage. The busy flag is read and written by MessageQueue under its lock and keeps
 * this handler's messages from running concurrently.
 */
package com.brivanix.game.thread;

import android.os.SystemClock;

public class PoolHandler {
    public interface Interceptor {
        boolean intercept(PoolMessage message);
    }

    final Interceptor interceptor;
    MessageQueue queue;
    boolean busy;

    public PoolHandler() {
        this(null);
    }

    public PoolHandler(Interceptor interceptor) {
        this.interceptor = interceptor;
        queue = MessageQueue.instance;
    }

    public void dispatchMessage(PoolMessage msg) {
        // Posted Runnables bypass both the interceptor and handleMessage.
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
     * Does nothing by default. It runs on a pool worker thread, not on the sender's thread.
     */
    public void handleMessage(PoolMessage msg) {
    }

    private static void runCallback(PoolMessage msg) {
        msg.callback.run();
    }

    /**
     * A time of 0 places the message at the front of the queue, ahead of everything already
     * waiting.
     */
    public boolean sendMessageAtTime(PoolMessage msg, long uptimeMillis) {
        return enqueueMessage(msg, uptimeMillis);
    }

    public final PoolMessage obtainMessage() {
        return PoolMessage.obtain(this);
    }

    public final boolean post(Runnable r) {
        return sendMessageDelayed(obtainMessageForRunnable(r), 0);
    }

    public final boolean sendMessage(PoolMessage msg) {
        return sendMessageDelayed(msg, 0L);
    }

    public final boolean sendEmptyMessage(int what) {
        return sendEmptyMessageDelayed(what, 0L);
    }

    public final boolean sendEmptyMessageDelayed(int what, long delayMillis) {
        // Obtained without a target; enqueueMessage stamps this handler before queuing.
        PoolMessage msg = PoolMessage.obtain();
        msg.what = what;
        return sendMessageDelayed(msg, delayMillis);
    }


    public final boolean sendMessageDelayed(PoolMessage msg, long delayMillis) {
        // Negative delays clamp to 0, so the message is due now and is placed after messages
        // already due at that same time.
        if (delayMillis < 0) {
            delayMillis = 0;
        }
        return sendMessageAtTime(msg, SystemClock.uptimeMillis() + delayMillis);
    }

    /**
     * Only queued messages are removed; one already running on a worker still finishes.
     */
    public final void removeMessages(int what) {
        queue.removeMessages(this, what, null);
    }

    private static PoolMessage obtainMessageForRunnable(Runnable r) {
        PoolMessage m = PoolMessage.obtain();
        m.callback = r;
        return m;
    }

    private boolean enqueueMessage(PoolMessage msg, long uptimeMillis) {
        if (queue == null) {
            RuntimeException e = new RuntimeException(
                    this + " sendMessageAtTime() called with no thread pool");
            return false;
        }
        // Overwrites any earlier target, so a message obtained for another handler is delivered
        // here.
        msg.target = this;
        return queue.enqueueMessage(msg, uptimeMillis);
    }

}
