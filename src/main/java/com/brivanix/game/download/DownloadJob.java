/*
 * Connects one url to a JobListener by driving the shared DownloadManager. start() either resumes
 * a task already recorded for the url and observes it, or submits a new one. The manager then
 * reports status through onProgress, which becomes a listener progress or finished call. taskId
 * holds the observed task and stays -1 until attachTask runs. Once cancel() sets the cancelled
 * flag, attaching, resubmitting and forwarding all stop. A status 0 whose extract path is gone
 * from disk makes the job replace the old task with a fresh download.
 */
package com.brivanix.game.download;

import com.brivanix.game.MyApplication;
import com.brivanix.game.thread.PoolHandler;
import com.brivanix.game.files.GameStorage;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadJob extends TaskObserver {

    public interface JobListener {

        int onProgress(int progress);

        /***
         * file == null 失败；否则成功并且正确
         * @param success
         * @param file
         * @return
         */
        int onFinished(boolean success, String file);
    }

    /**
     * -1 means no task is attached yet; startNewDownload only removes an old task when this is not
     * -1.
     */
    private int taskId = -1;
    private String url;
    private String title;
    private String fileName;
    private String thumbUrl;
    /**
     * onProgress reads this without taking the lock, while the synchronized methods read it under
     * the lock; this class only ever sets it to true.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private JobListener callback;
    private PoolHandler handler;
    private GameStorage storage;

    /**
     * @param url       远程地址
     * @param title     标题
     * @param fileName  文件名
     * @param thumbUrl  缩略图地址
     * @param callback  回调接口
     */
    public DownloadJob(String url, String title, String fileName, String thumbUrl, JobListener callback) {
        this.url = url;
        this.title = title;
        this.fileName = fileName;
        this.thumbUrl = thumbUrl;
        this.callback = callback;
        // start, cancel and status handling are posted to this handler instead of running on the
        // caller's thread.
        handler = new PoolHandler();
        storage = GameStorage.getInstance(MyApplication.getAppContext());
    }


    /**
     * 更新下载状态
     *
     * @param id
     * @param info
     */
    @Override
    public void onProgress(long id, final DownloadInfo info) {
        // The check runs before posting, so later updates are dropped, but an update posted just
        // before cancel still reaches the listener.
        if (cancelled.get()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (info == null) {
                    callback.onFinished(false, null);
                    return;
                }
                if (info.status == 0) {
                    // Status 0 counts as success only if the extract path exists; if the files
                    // were removed, the job downloads again rather than reporting a missing file.
                    if (new File(info.extractPath).exists()) {
                        callback.onFinished(true, info.extractPath);
                    } else {
                        startNewDownload();
                    }
                } else if (info.status == 20 || info.status == 19) {
                    // Statuses 19 and 20 forward the progress value through onProgress.
                    callback.onProgress(info.getProgress());
                } else if (info.status == 1) {
                    // 状态1不通知
                } else {
                    // Every status not handled above reaches the listener as a failure with a null
                    // file.
                    callback.onFinished(false, null);
                }
            }
        });

    }

    /**
     * job触发job开始的过程
     */
    public void start() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // findTask looks the url up with findByUrl in DownloadManager.
                DownloadInfo info = DownloadManager.getInstance().findTask(url);
                if (info != null) {
                    // force true goes out as arg2 = 1, so handleResume enqueues the task with its
                    // second argument set to true.
                    DownloadManager.getInstance().resumeTask(info.taskId, true, null);
                    attachTask(info.taskId);
                } else {
                    startNewDownload();
                }
            }
        });
    }

    /**
     * job取消掉观察者
     *
     * @param delete
     */
    public synchronized void cancel(final boolean delete) {
        // The flag is set before posting, so removal uses whatever taskId holds when the runnable
        // runs, which is -1 if no task was attached.
        cancelled.set(true);
        handler.post(new Runnable() {
            @Override
            public void run() {
                DownloadManager.getInstance().removeObserver(taskId, DownloadJob.this);
                if (delete) {
                    // all = true lets removeTasks delete every file of a status 0 record, not only
                    // the temp file.
                    DownloadManager.getInstance().removeTask(taskId, true, null);
                }
            }
        });
    }

    /**
     * 这里是添加进去的需要等待下载
     *
     * @param id
     */
    private synchronized void attachTask(int id) {
        // This also runs from the submit callback, so a cancel that lands before the id arrives
        // leaves the task unobserved.
        if (cancelled.get()) {
            return;
        }
        taskId = id;
        DownloadManager.getInstance().observeTask(taskId, this);
    }

    /**
     * 开始下载
     */
    private synchronized void startNewDownload() {
        if (cancelled.get()) {
            return;
        }
        // The replaced task is unobserved and removed together with its files before the new one
        // is submitted.
        if (taskId != -1) {
            DownloadManager.getInstance().removeObserver(taskId, this);
            DownloadManager.getInstance().removeTask(taskId, true, null);
        }
        DownloadInfo info = new DownloadInfo(url, thumbUrl, title, true);
        info.setNetType(1);
        info.setPath(storage.getGamesDir(), fileName);
        // download = true becomes op 1 in addOrUpdateTask, so the task is enqueued with its second
        // argument set to true.
        DownloadManager.getInstance().submit(info, true, new DownloadCallback() {
            @Override
            public void onDone(int taskId, Object info) {
                // Only a real id is attached; an id of -1 leaves the job without a task.
                if (taskId == -1) {
                } else {
                    attachTask(taskId);
                }
            }
        });
    }
}
