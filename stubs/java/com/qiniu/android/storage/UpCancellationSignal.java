package com.qiniu.android.storage;

/** Stand-in for the upload SDK's cancellation check, asked while the file is sent. */
public interface UpCancellationSignal {
    boolean isCancelled();
}
