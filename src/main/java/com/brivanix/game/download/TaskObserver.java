package com.brivanix.game.download;

/**
 * Receives progress with the task id and its record.
 */
public abstract class TaskObserver {

    public abstract void onProgress(long taskId, DownloadInfo info);
}
