package com.brivanix.game.download;

/**
 * Receives a status code with an optional payload object.
 */
public interface DownloadCallback {
    void onStatusChanged(int status, Object data);
}
