/*
 * Holds a task's DownloadInfo and a control state that the pause, stop and cancel requests
 * overwrite under the task's lock. startWorker resets that state and launches a DownloadThread
 * with the listener. Two tasks are equal when they share a task id.
 */
package com.brivanix.game.download;

import android.content.Intent;

import com.brivanix.game.MyApplication;

/**
 * A download task wrapping its {@link DownloadInfo}; starts the worker thread
 * and broadcasts its state.
 */
public class DownloadTask {
    public volatile boolean running = false;
    /**
     * 0 on start; the request methods set 1 (pause), 4 (cancel) or 5 (stop).
     */
    public int state = 0;

    DownloadInfo info;

    public DownloadTask(DownloadInfo i) {
        info = i;
    }

    public int getId() {
        return info.taskId;
    }

    public void requestPause() {
        synchronized (this) {
            state = 1;
        }
    }

    public void requestStop() {
        synchronized (this) {
            state = 5;
        }
    }

    public void requestCancel() {
        synchronized (this) {
            state = 4;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the task id feeds the hash, matching equals.
        int id = getId() ^ (getId() >>> 32);
        result = prime * result + id;

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DownloadTask other = (DownloadTask) obj;
        if (getId() != other.getId()) {
            return false;
        }
        return true;
    }

    /**
     * Resets state and sets running before the thread starts, so any earlier request is discarded
     * and the new thread begins with state 0.
     */
    void startWorker(DownloadListener l) {
        state = 0;
        running = true;

        new DownloadThread(MyApplication.getAppContext(), this, l).start();
    }

    /**
     * Deletes the partial download file.
     */
    protected void deleteTempFile() {
        info.deleteTempFile();
    }

    protected void removeFiles() {
        info.deleteFiles();
    }

    /**
     * Sends the DownloadInfo as a Parcelable extra named model, so receivers that unparcel it get
     * only the fields writeToParcel writes.
     */
    public void broadcastAction(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("model", info);
        MyApplication.getAppContext().sendBroadcast(intent);
    }
}
