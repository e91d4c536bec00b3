/*
 * Coordinates every download as a lazily created singleton. Public calls become PoolMessages or
 * runnables on one PoolHandler, and intercept dispatches the messages, so database, dispatcher and
 * scheduler work all runs as work queued on that handler. Records persist in taskDatabase.
 * taskStore is told of each info change and holds the observers. scheduler runs DownloadTasks and
 * reports back through the DownloadListener methods, which post again to the same handler. A
 * connectivity broadcast schedules a resume of pending tasks, and callers learn that a request
 * finished through DownloadCallback.onDone.
 */
package com.brivanix.game.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brivanix.game.MyApplication;
import com.brivanix.game.thread.PoolHandler;
import com.brivanix.game.thread.PoolMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DownloadManager implements DownloadListener, PoolHandler.Interceptor {
    private ConnectivityManager connectivityManager;
    private Context context;

    private DownloadDbHelper taskDatabase;
    private DownloadDispatcher taskStore;

    private PoolHandler messageQueue;
    private DownloadQueue scheduler;

    /**
     * With an active network this queues MSG_NETWORK_ACTIVE 3000 ms later; with no active network
     * it sends nothing, and an exception from the lookup is ignored.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                try {
                    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                    if (info != null) {
                        sendMessageDelayed(MSG_NETWORK_ACTIVE, 0, 0, null, 3000);
                    }
                } catch (Exception e) {

                }
            }
        }
    };

    private static DownloadManager instance;

    //可以无数次调用
    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager(MyApplication.getAppContext());
        }
        return instance;
    }

    //可以注入一个context
    DownloadManager(Context context) {
        this.context = context;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(connectivityReceiver, filter);

        taskStore = new DownloadDispatcher();
        taskDatabase = new DownloadDbHelper(context);

        // The manager is the interceptor, so every message built by sendMessage or
        // sendMessageDelayed is handled in intercept.
        messageQueue = new PoolHandler(this);
        scheduler = new DownloadQueue(this);
    }

    /**
     * Lets two objects travel in PoolMessage.obj, because arg1 and arg2 only hold ints.
     */
    static class Pair {
        Object first;
        Object second;

        Pair(Object one, Object two) {
            first = one;
            second = two;
        }
    }

    private static final int MSG_ADD_TASK = 0;
    private static final int MSG_PAUSE_TASK = 1;
    private static final int MSG_RESUME_TASK = 2;
    private static final int MSG_REMOVE_TASK = 3;
    private static final int MSG_NETWORK_ACTIVE = 5;
    private static final int MSG_SET_NET_TYPE = 9;

    public void submit(DownloadInfo task, boolean download, DownloadCallback callback) {
        // Packing the task and callback into a Pair frees arg1 for the download flag, which
        // addOrUpdateTask receives as op.
        sendMessage(MSG_ADD_TASK, download ? 1 : 0, 0, new DownloadManager.Pair(task, callback));
    }

    public void pauseTask(int taskId, DownloadCallback callback) {
        sendMessage(MSG_PAUSE_TASK, taskId, 0, callback);
    }

    public void resumeTask(int taskId, boolean force, DownloadCallback callback) {
        sendMessage(MSG_RESUME_TASK, taskId, force ? 1 : 0, callback);
    }

    public void removeTask(int taskId, boolean all, DownloadCallback callback) {
        // The id is wrapped in an array because removeTasks handles batches; arg1 carries the all
        // flag that removeTasks reads as op.
        sendMessage(MSG_REMOVE_TASK, all ? 1 : 0, 0, new DownloadManager.Pair(new int[]{taskId}, callback));
    }

    public void addStore(final DownloadStore store) {
        messageQueue.post(new Runnable() {
            @Override
            public void run() {
                taskStore.addStore(store);
            }
        });
    }

    public void observeTask(final int taskId, final TaskObserver callback) {
        messageQueue.post(new Runnable() {
            @Override
            public void run() {
                // The record is fetched on the handler just before subscribing, so the dispatcher
                // gets the latest stored info along with the observer.
                DownloadInfo info = taskDatabase.findById(taskId);
                taskStore.subscribe(taskId, info, callback);
            }
        });
    }

    public void removeObserver(final int taskId, final TaskObserver callback) {
        messageQueue.post(new Runnable() {
            @Override
            public void run() {
                taskStore.unsubscribe(taskId, callback);
            }
        });
    }

    @Override
    public boolean intercept(PoolMessage msg) {
        //下载逻辑
        if (msg.what == MSG_ADD_TASK) {
            DownloadManager.Pair pair = (DownloadManager.Pair) msg.obj;
            addOrUpdateTask((DownloadInfo) pair.first, msg.arg1, (DownloadCallback) pair.second);
        } else if (msg.what == MSG_NETWORK_ACTIVE) {
            resumePendingTasks();
        } else if (msg.what == MSG_PAUSE_TASK) {
            handlePause(msg.arg1, (DownloadCallback) msg.obj);
        } else if (msg.what == MSG_RESUME_TASK) {
            handleResume(msg.arg1, msg.arg2, (DownloadCallback) msg.obj);
        } else if (msg.what == MSG_REMOVE_TASK) {
            DownloadManager.Pair pair = (DownloadManager.Pair) msg.obj;
            removeTasks(msg.arg1, (int[]) pair.first, (DownloadCallback) pair.second);
        } else if (DownloadManager.MSG_SET_NET_TYPE == msg.what) {
            changeNetType(msg.arg1, msg.arg2, (DownloadCallback) msg.obj);
        }
        // Returns true for every message; a what value matching no branch is simply ignored.
        return true;
    }

    @Override
    public void onTaskStarted(DownloadTask task) {
    }

    @Override
    public void onStatusChanged(final DownloadTask task, final int status) {
        messageQueue.post(new Runnable() {
            @Override
            public void run() {
                // -1：任务已删除
                if (status == -1) {
                    task.removeFiles();
                    taskStore.removeTasks(new int[]{task.getId()});
                    taskDatabase.deleteByIds(new int[]{task.getId()});
                } else {
                    taskStore.updateInfo(task.info);
                    taskDatabase.updateById(task.info, task.info.taskId);
                }

                handleTaskStatus(status, task);
            }
        });
    }

    //scheduler是下载队列
    private void handleTaskStatus(final int status, final DownloadTask task) {
        // Both 21 and 22 first release the task and then re-enqueue it only if a network is
        // active. 21 re-enqueues on any network, 22 only on Wi-Fi; for example, 22 on mobile data
        // leaves the task released.
        switch (status) {
            case 21:
            case 22:
                scheduler.release(task);
                NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                if (netInfo == null) {
                    break;
                }
                if (status == 22) {
                    if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        scheduler.enqueue(task, false);
                    }
                } else {
                    scheduler.enqueue(task, false);
                }
                break;
            default:
                // Every other status, -1 included, only releases the task from the scheduler.
                scheduler.release(task);
                break;
        }
    }

    @Override
    public void onTaskUpdated(final DownloadTask task) {
        messageQueue.post(new Runnable() {
            @Override
            public void run() {
                // Progress updates go to both the dispatcher and the database, so observers and
                // later lookups see the same bytes.
                taskStore.updateInfo(task.info);
                taskDatabase.updateById(task.info, task.info.taskId);
            }
        });
    }

    private void changeNetType(final int taskId, final int op, DownloadCallback callback) {
        DownloadInfo info = taskDatabase.findById(taskId);
        // op 1 sets net type 1, saves it, and enqueues a new DownloadTask only if a network is
        // active and the scheduler does not already hold the id, which avoids a duplicate run.
        if (op == 1) {
            info.updateNetType(1);
            taskStore.updateInfo(info);
            taskDatabase.updateById(info, info.taskId);

            NetworkInfo ainfo = connectivityManager.getActiveNetworkInfo();
            if (ainfo != null && !scheduler.hasTask(taskId)) {
                DownloadTask task = new DownloadTask(info);
                scheduler.enqueue(task, false);
            }
        } else {
            // Any other op sets net type 0 and stops the running task only while the active
            // network is not Wi-Fi.
            info.updateNetType(0);
            taskStore.updateInfo(info);
            taskDatabase.updateById(info, info.taskId);

            NetworkInfo ainfo = connectivityManager.getActiveNetworkInfo();
            if (ainfo != null && ainfo.getType() != ConnectivityManager.TYPE_WIFI) {
                scheduler.stopForNetType(taskId, 0);
            }
        }
        if (callback != null) {
            callback.onDone(0, null);
        }
    }

    /**
     * Only ids for which scheduler.cancelTask returns null have their files touched. For those,
     * status 0 records lose all files only when op is 1, and other records lose just the temp
     * file. Every id is still removed from taskStore and the database.
     */
    private void removeTasks(final int op, final int[] ids, DownloadCallback callback) {
        // Example: removing ids {5, 7} while the scheduler still holds 5 touches only 7's files,
        // but both ids leave taskStore and the database.
        final Set<Integer> taskIDs = new HashSet<>();
        for (int taskId : ids) {
            if (scheduler.cancelTask(taskId) == null) {
                taskIDs.add(taskId);
            }
        }
        // The filter is applied to the stored records, so only ids collected in taskIDs come back.
        List<DownloadInfo> records = taskDatabase.queryRecords(new DownloadDbHelper.RecordFilter() {
            @Override
            public boolean matches(DownloadInfo info) {
                return taskIDs.contains(info.taskId);
            }
        });

        for (DownloadInfo info : records) {
            if (info.status == 0) {
                if (op == 1) {
                    info.deleteFiles();
                }
            } else {
                info.deleteTempFile();
            }
        }
        taskStore.removeTasks(ids);
        taskDatabase.deleteByIds(ids);
        if (callback != null) {
            callback.onDone(0, null);
        }
    }

    /**
     * Status 0 records and unknown ids are not enqueued, but the callback still gets 0; op 1, from
     * resumeTask's force flag, enqueues with the second argument set to true.
     */
    private void handleResume(int taskId, int op, DownloadCallback callback) {
        DownloadInfo info = taskDatabase.findById(taskId);
        if (info != null && info.status != 0) {
            DownloadTask task = new DownloadTask(info);
            scheduler.enqueue(task, op == 1);
        }
        if (callback != null) {
            callback.onDone(0, null);
        }
    }

    private void handlePause(int taskId, DownloadCallback callback) {
        // A null result means the scheduler was not running this id; a stored record that is not
        // status 0 is then marked status 1 directly, so it counts as paused.
        DownloadTask task = scheduler.pauseTask(taskId);
        if (task == null) {
            DownloadInfo info = taskDatabase.findById(taskId);
            if (info != null && info.status != 0) {
                info.updateStatus(1);
                taskStore.updateInfo(info);
                taskDatabase.updateById(info, taskId);
            }
        }
        if (callback != null) {
            callback.onDone(0, null);
        }
    }

    /**
     * No network or an exception ends this without change; otherwise the pending records suited to
     * the current network type are each enqueued without forcing.
     */
    private void resumePendingTasks() {
        NetworkInfo netInfo;
        try {
            netInfo = connectivityManager.getActiveNetworkInfo();
        } catch (Exception e) {
            return;
        }
        if (netInfo == null) {
            return;
        }
        List<DownloadInfo> tasks = taskDatabase.queryPending(netInfo.getType() == ConnectivityManager.TYPE_WIFI);
        for (DownloadInfo task : tasks) {
            DownloadTask taskToEnqueue = new DownloadTask(task);
            scheduler.enqueue(taskToEnqueue, false);
        }
    }

    public DownloadInfo findTask(String sign) {
        return taskDatabase.findByUrl(sign);
    }

    /**
     * Returns extractPath only when isFileReady accepts it, and null when there is no record, no
     * path, or the content is not ready.
     */
    public String getTaskPath(String sign) {
        DownloadInfo info = findTask(sign);
        if (info != null && info.extractPath != null) {
            if (isFileReady(info.extractPath)) {
                return info.extractPath;
            }
        }
        return null;
    }

    /**
     * A regular file is ready as soon as it exists; a directory is ready only if it contains a
     * ".extract" entry, so an extracted directory without that marker returns false.
     */
    public static boolean isFileReady(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            if (!file.isDirectory()) {
                return true;
            } else {
                if (new File(file, ".extract").exists()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tasks are deduplicated by url. A new url is inserted and announced. An existing downloaded
     * task is reported and not re-enqueued. Otherwise a status 0 record has current bytes reset to
     * -1, its status becomes 19, and the stored record (path, current bytes) is kept and saved, so
     * the download resumes. The callback receives the task id on every path.
     */
    private void addOrUpdateTask(DownloadInfo info, int op, DownloadCallback callback) {
        DownloadInfo task = taskDatabase.findByUrl(info.url);
        if (task == null) {
            task = taskDatabase.insert(info);
            taskStore.notifyInfoAdded(task);
            if (callback != null) {
                callback.onDone(task.taskId, null);
            }
        } else {
            if (task.isDownloaded()) {
                if (callback != null) {
                    callback.onDone(task.taskId, null);
                }
                return;
            }
            if (task.status == 0) {
                task.updateCurrentBytes(-1);
            }
            task.updateStatus(19);
            taskStore.updateInfo(task);
            // task now refers to the record returned by updateById, so the DownloadTask below is
            // built from the saved copy.
            task = taskDatabase.updateById(task, task.taskId);
            if (callback != null) {
                callback.onDone(task.taskId, null);
            }
        }
        DownloadTask downloadTask = new DownloadTask(task);
        // Every path that reaches this line enqueues, whether the task is new or resumed; op 1
        // passes true as the second argument.
        scheduler.enqueue(downloadTask, op == 1);
    }

    private void sendMessage(int what, int arg1, int arg2, Object obj) {
        // The message is taken from the handler's obtainMessage and filled field by field; arg1
        // and arg2 hold ints, obj holds everything else.
        PoolMessage m = messageQueue.obtainMessage();
        m.what = what;
        m.obj = obj;
        m.arg1 = arg1;
        m.arg2 = arg2;
        messageQueue.sendMessage(m);
    }

    /**
     * Identical to sendMessage except for the delay; the connectivity receiver uses it to hold
     * MSG_NETWORK_ACTIVE for 3000 ms.
     */
    private void sendMessageDelayed(int what, int arg1, int arg2, Object obj, long delayMillis) {
        PoolMessage m = messageQueue.obtainMessage();
        m.what = what;
        m.obj = obj;
        m.arg1 = arg1;
        m.arg2 = arg2;
        messageQueue.sendMessageDelayed(m, delayMillis);
    }
}
