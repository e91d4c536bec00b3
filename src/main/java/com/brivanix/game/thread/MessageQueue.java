/*
 * Runs handler messages on a small pool of worker threads. Senders insert into one linked list
 * ordered by due time. A dispatch thread, started on the first enqueue, finds the earliest message
 * whose handler is not busy, waits until it is due, and offers it to an idle worker, creating
 * workers as needed. The worker runs dispatchMessage, then finishMessage clears busy, signals the
 * dispatcher and recycles the message, so a handler's messages run one at a time. Workers idle for
 * 30 s exit unless only one remains.
 */
package com.brivanix.game.thread;

import android.os.SystemClock;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One shared queue sorted by due time. One dispatch thread hands due messages to worker threads. A
 * single lock guards the list, the workers and every handler's busy flag. busy means that
 * handler has a message on a worker.
 */
public class MessageQueue {
    /**
     * Created in the static initializer; every PoolHandler takes this single shared queue.
     */
    static MessageQueue instance;
    /**
     * Earliest-due message; the list is linked through next and holds only messages not yet given
     * to a worker.
     */
    PoolMessage head;
    List<WorkerThread> workers;
    DispatchThread dispatchThread;
    Lock lock;
    /**
     * Kept equal to workers.size() and read by the dispatcher to cap the pool.
     */
    int workerCount;

    static {
        instance = new MessageQueue();
    }

    MessageQueue() {
        workers = new LinkedList<>();
        // Fair mode grants the lock to the longest-waiting thread.
        lock = new ReentrantLock(true);
    }

    /**
     * Example: with due times 100 and 200 queued, when=150 is linked between them, and when=200
     * goes after the existing 200, so equal times keep send order. when=0 always goes to the
     * front.
     */
    boolean enqueueMessage(PoolMessage msg, long when) {
        if (msg.target == null) {
            throw new IllegalArgumentException("Message must have a target.");
        }
        if (msg.isInUse()) {
            throw new IllegalStateException(msg + " This message is already in use.");
        }
        lock.lock();
        try {
            msg.markInUse();
            msg.when = when;
            PoolMessage p = head;
            if (p == null || when == 0 || when < p.when) {
                msg.next = p;
                head = msg;
            } else {
                PoolMessage prev = null;
                for (; ; ) {
                    prev = p;
                    p = p.next;
                    if (p == null || when < p.when) {
                        break;
                    }
                }
                msg.next = p; // invariant: p == prev.next
                prev.next = msg;
            }

            // A busy handler's message can't be dispatched yet. finishMessage signals the
            // dispatcher when the handler frees up.
            if (msg.target.busy) {
                return true;
            }

            if (dispatchThread == null) {
                dispatchThread = new DispatchThread(lock);
                dispatchThread.start();
            }

            // The dispatcher holds the lock except while waiting, so a signal matters only during
            // a wait. It is sent only when the new message is due before the planned wake time, or
            // the dispatcher has never waited (wakeTime 0).
            if (dispatchThread.wakeTime == 0 || msg.when < dispatchThread.wakeTime) {
                dispatchThread.signal();
            }
        } finally {
            lock.unlock();
        }

        return true;
    }

    /**
     * Matches on target and what, and on obj by identity unless object is null. Messages already
     * running on a worker are no longer linked and are unaffected.
     */
    void removeMessages(PoolHandler h, int what, Object object) {
        if (h == null) {
            return;
        }
        lock.lock();
        try {

            PoolMessage p = head;

            // Remove all messages at front.
            while (p != null && p.target == h && p.what == what
                    && (object == null || p.obj == object)) {
                PoolMessage n = p.next;
                head = n;
                p.recycle();
                p = n;
            }

            // Remove all messages after front.
            while (p != null) {
                PoolMessage n = p.next;
                if (n != null) {
                    if (n.target == h && n.what == what
                            && (object == null || n.obj == object)) {
                        PoolMessage nn = n.next;
                        n.recycle();
                        p.next = nn;
                        // p is not advanced, so the new p.next is tested too and consecutive
                        // matches are all removed.
                        continue;
                    }
                }
                p = n;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Caller must hold the lock, which guards workers and workerCount.
     */
    WorkerThread addWorker() {
        WorkerThread worker = new WorkerThread(lock);
        workerCount++;
        workers.add(worker);
        worker.start();
        return worker;
    }

    /**
     * Holds the lock for its whole life and releases it only inside condition waits. The loop
     * never returns.
     */
    void dispatchLoop(DispatchThread thread) {

        lock.lock();
        try {
            for (; ; ) {
                long now = SystemClock.uptimeMillis();
                PoolMessage current = null;

                // skip running messages; p is left on the message before current
                PoolMessage p = head;
                if (p != null) {
                    if (p.target.busy) {
                        PoolMessage pn;
                        for (; ; ) {
                            pn = p.next;
                            if (pn != null && pn.target.busy) {
                                p = pn;
                            } else {
                                break;
                            }
                        }
                        current = pn;
                    } else {
                        current = p;
                        p = null;
                    }
                }

                if (current == null) {
                    // no message to wait for, wait indefinitely
                    thread.awaitIndefinitely();
                    continue;
                }

                if (now < current.when) {
                    // wait until message due
                    thread.awaitUntil(current.when);
                    continue;
                }

                // find a worker thread to dispatch
                boolean dispatchSuccess = false;
                // offer succeeds only on a worker that has not exited and holds no pending
                // message.
                for (WorkerThread w : workers) {
                    if (w.offer(current)) {
                        dispatchSuccess = true;
                        break;
                    }
                }

                // current's handler was not busy when chosen, and offer sets busy, so busy now
                // means a worker took it.
                if (current.target.busy) {
                    // a worker accepted the message
                    dispatchSuccess = true;
                } else {
                    // no idle worker: add one while fewer than two exist, or while
                    // fewer than four exist and the message is at least 5 s overdue
                    if (workerCount < 2) {
                        WorkerThread worker = addWorker();
                        worker.offer(current);
                        dispatchSuccess = true;
                    } else if (workerCount >= 4) {
                        thread.awaitIndefinitely();
                        continue;
                    } else {
                        // Example: with two or three workers all occupied, a message due at 1000
                        // waits until 6000, then gets a new worker. With four workers it waits for
                        // a finish signal.
                        if (now - current.when >= 5000) {
                            WorkerThread worker = addWorker();
                            worker.offer(current);
                            dispatchSuccess = true;
                        } else {
                            thread.awaitUntil(current.when + 5000);
                            continue;
                        }
                    }
                }

                if (dispatchSuccess) {
                    if (p != null) {
                        p.next = current.next;
                    } else {
                        head = current.next;
                    }
                    // Clearing next detaches the running message from the list.
                    current.next = null;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * busy is cleared before the signal, so the dispatcher's rescan can pick this handler's next
     * message. Recycling happens after the lock is released.
     */
    void finishMessage(PoolMessage msg, WorkerThread worker) {
        lock.lock();
        try {
            worker.pending = null;
            msg.target.busy = false;
            dispatchThread.signal();
        } finally {
            lock.unlock();
        }
        msg.recycle();
    }

    /**
     * Called from takeMessage with the lock held. It refuses to remove the last worker, so at
     * least one always stays.
     */
    boolean removeWorker(WorkerThread worker) {
        if (workerCount > 1) {
            workerCount--;
            workers.remove(worker);
            return true;
        }
        return false;
    }

    private class DispatchThread extends Thread {
        Condition condition;
        /**
         * When the dispatcher expects to wake; enqueueMessage compares new due times against it to
         * avoid needless signals.
         */
        long wakeTime;

        DispatchThread(Lock lock) {
            super("mdt");
            condition = lock.newCondition();
        }

        @Override
        public void run() {
            dispatchLoop(this);
        }

        void signal() {
            condition.signal();
        }

        void awaitIndefinitely() {
            // 31536000000 ms is 365 days, effectively waiting until a signal arrives.
            wakeTime = SystemClock.uptimeMillis() + 31536000000L;
            try {
                condition.await(31536000000L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
        }

        /**
         * Returns at once if the time has passed. An early wake from a signal or a spurious wakeup
         * is fine because the loop rescans the list.
         */
        void awaitUntil(long timeout) {
            long dur = timeout - SystemClock.uptimeMillis();
            if (dur <= 0) {
                return;
            }
            wakeTime = timeout;
            try {
                condition.await(dur, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
        }

    }

    /**
     * pending is a one-message slot filled by the dispatcher and emptied by finishMessage, both
     * under the shared lock. idleTime sums the time spent waiting since the last message ran.
     */
    private class WorkerThread extends Thread {
        Condition condition;
        boolean exited;
        long idleTime;
        PoolMessage pending; // message in waiting
        Lock lock;

        WorkerThread(Lock lock) {
            super("ght");
            this.lock = lock;
            condition = this.lock.newCondition();
        }

        /**
         * The caller must hold the lock. Setting busy here marks the handler as occupied as soon
         * as the message is handed over.
         */
        public boolean offer(PoolMessage msg) {
            if (!exited) {
                if (pending == null) {
                    msg.target.busy = true;
                    pending = msg;
                    condition.signal();
                    return true;
                }
            }
            return false;
        }

        private PoolMessage takeMessage() {
            lock.lock();
            try {
                if (pending == null) {
                    // Idle time accumulates across wakeups. For example, woken with no message at
                    // 12 s, the worker waits the remaining 18 s. Past 30 s it exits, or if it is
                    // the last worker it waits another full 30 s.
                    long dur = 30000 - idleTime;
                    if (dur <= 0) {
                        if (removeWorker(this)) {
                            exited = true;
                            return null;
                        }
                        dur = 30000;
                    }

                    long elapsed = SystemClock.uptimeMillis();
                    try {
                        condition.await(dur, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {

                    }
                    idleTime += (SystemClock.uptimeMillis() - elapsed);

                }
                // Null after a timeout or early wake; run simply loops again.
                return pending;
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void run() {
            while (true) {
                PoolMessage msg = takeMessage();
                // Set only after removeWorker succeeded, so the thread ends already off the worker
                // list.
                if (exited) {
                    break;
                }
                if (msg != null) {
                    // Resetting idleTime restarts the 30 s countdown. dispatchMessage runs without
                    // the lock, so dispatching continues meanwhile.
                    idleTime = 0;
                    msg.target.dispatchMessage(msg);
                    finishMessage(msg, this);
                }
            }

        }

    }
}
