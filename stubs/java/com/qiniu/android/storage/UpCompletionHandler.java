package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

/** Stand-in for the upload SDK's completion callback (main thread; response is the server's JSON, or null). */
public interface UpCompletionHandler {
    void complete(String key, ResponseInfo info, JSONObject response);
}
