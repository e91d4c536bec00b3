/*
 * Receives a download task's start, status changes and progress updates.
 */
package com.brivanix.game.download;

public interface DownloadListener {
    void onTaskStarted(DownloadTask task);
    void onStatusChanged(DownloadTask task, int status);
    void onTaskUpdated(DownloadTask task);
}
