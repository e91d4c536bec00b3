package com.brivanix.game.download;

/**
 * Receives progress with the current byte count and its record.
 */
public abstract class TaskObserver {

    public abstract void onProgress(long currentBytes, DownloadInfo info);
}
