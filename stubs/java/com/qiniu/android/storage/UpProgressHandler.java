package com.qiniu.android.storage;

/** Stand-in for the upload SDK's progress callback (main thread; percent from 0 to 1). */
public interface UpProgressHandler {
    void progress(String key, double percent);
}
