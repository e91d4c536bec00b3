package com.brivanix.game.download;

/**
 * Called when a queued call is done, with the task id (0 for calls that return none) and an
 * optional payload.
 */
public interface DownloadCallback {
    void onDone(int taskId, Object data);
}
