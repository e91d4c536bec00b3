/*
 * Schedules download tasks so that at most 8 run at once unless forced: tasks wait in one list and
 * move to the active list and start as slots free, with both lists guarded by one lock. Status
 * changes are written to the task's record and reported to the listener. Pause, cancel and stop
 * only send requests to active tasks, but remove waiting tasks directly. Only release takes a task
 * off the active list, so a slot stays taken until release is called for it.
 */
package com.brivanix.game.download;

import java.util.LinkedList;
import java.util.List;

public class DownloadQueue {

    /**
     * Guards both lists; startTask, activate and promoteWaiting expect it to be held, since they
     * are reached only from enqueue and release.
     */
    private Object lock = new Object();

    private DownloadListener notifier;

    private List<DownloadTask> activeTasks = new LinkedList<>();

    private List<DownloadTask> waitingTasks = new LinkedList<>();

    public DownloadQueue(DownloadListener notifier) {
        this.notifier = notifier;
    }

    /**
     * Returns false for a task already running, so activate will not add it to the active list a
     * second time. Status 20 is written and reported only when it differs.
     */
    private boolean startTask(DownloadTask task) {
        if (task.running) {
            return false;
        }
        // 20: running
        if (task.info.status != 20) {
            task.info.updateStatus(20);
            notifier.onTaskUpdated(task);
        }
        task.startWorker(notifier);
        return true;
    }

    private void setStatus(DownloadTask task, int status) {
        if (task.info.status != status) {
            task.info.updateStatus(status);
            notifier.onTaskUpdated(task);
        }
    }

    /**
     * When the task cannot start, its slot is offered to the next waiting task instead.
     */
    private void activate(DownloadTask task) {
        if (startTask(task)) {
            activeTasks.add(task);
            return;
        }
        promoteWaiting();
    }

    /**
     * 添加到下载队列
     */
    public void enqueue(DownloadTask task, boolean force) {
        synchronized (lock) {
            if (activeTasks.contains(task)) {
                return;
            }
            // 强制下载
            if (force) {
                waitingTasks.remove(task);
                activate(task);
                return;
            } else {
                if (waitingTasks.contains(task)) {
                    return;
                }
                // 19: waiting
                setStatus(task, 19);
                waitingTasks.add(task);
                promoteWaiting();
            }
        }
    }

    /**
     * 暂停下载
     */
    public DownloadTask pauseTask(int taskId) {
        // An active task is asked to pause and returned. A waiting task is only
        // dropped from the queue, and null is returned.
        synchronized (lock) {
            for (DownloadTask task : activeTasks) {
                if (task.info.taskId == taskId) {
                    task.requestPause();
                    return task;
                }
            }

            // 删除等待队列
            for (DownloadTask task : waitingTasks) {
                if (task.info.taskId == taskId) {
                    // Returning straight after the removal ends the loop, so the list is not
                    // iterated after being changed.
                    waitingTasks.remove(task);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * 取消下载
     */
    public DownloadTask cancelTask(int taskId) {
        synchronized (lock) {
            for (DownloadTask task : activeTasks) {
                if (task.info.taskId == taskId) {
                    task.requestCancel();
                    return task;
                }
            }

            // 删除等待队列
            for (DownloadTask task : waitingTasks) {
                if (task.info.taskId == taskId) {
                    waitingTasks.remove(task);
                    task.deleteTempFile();
                    return task;
                }
            }
        }
        return null;
    }

    /**
     * taskId是否同队列
     */
    public boolean hasTask(int taskId) {
        synchronized (lock) {
            for (DownloadTask task : activeTasks) {
                if (task.info.taskId == taskId) {
                    return true;
                }
            }

            for (DownloadTask task : waitingTasks) {
                if (task.info.taskId == taskId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stores the new netType. Active matches get requestStop, and a waiting match is dropped
     * with status 22.
     */
    public void stopForNetType(long taskId, int netType) {
        synchronized (lock) {
            for (DownloadTask task : activeTasks) {
                if (task.info.taskId == taskId) {
                    task.info.netType = netType;
                    task.requestStop();
                }
            }

            for (DownloadTask task : waitingTasks) {
                if (task.info.taskId == taskId) {
                    waitingTasks.remove(task);
                    task.info.netType = netType;
                    setStatus(task, 22);
                    break;
                }
            }
        }
    }

    /**
     * 提任务从等待队列到活动队列中
     */
    private void promoteWaiting() {
        for (DownloadTask task : waitingTasks) {
            // at most 8 active downloads
            if (activeTasks.size() < 8) {
                waitingTasks.remove(task);
                activate(task);
                promoteWaiting();
                return;
            }
        }
    }

    public void release(DownloadTask downloadTask) {
        // Cleared before taking the lock, so startTask can accept this task again once it is
        // enqueued.
        downloadTask.running = false;
        synchronized (lock) {
            activeTasks.remove(downloadTask);
            promoteWaiting();
        }
    }
}
