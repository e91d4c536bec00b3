/*
 * Each put runs on a thread of its own. The file is streamed by FileBody, which checks the
 * cancellation signal before writing each 8 KiB chunk and posts progress to the main looper. The
 * HTTP status and the parsed JSON body become a ResponseInfo, and completion is posted to the main
 * thread. Unlike the real SDK, which sends to its own upload hosts, the file is sent as a raw POST
 * body to PUT_URL, and a 200 reply whose body is not JSON counts as an error.
 */
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the upload SDK's uploader. put sends the file on a background thread as
 * POST https://api.service.example/v3/upload/put?key=KEY&token=TOKEN (body = the bytes) to the stand-in
 * server; progress and the outcome (the server's JSON, e.g. {"key","hash","u"}) come on the main thread.
 */
public class UploadManager {
    private static final String PUT_URL = "https://api.service.example/v3/upload/put";
    private static final OkHttpClient client = new OkHttpClient();

    public void put(final File file, final String key, final String token, final UpCompletionHandler handler, UploadOptions options) {
        final UploadOptions opts = options != null ? options : new UploadOptions(null, null, false, null, null);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            ResponseInfo info;
            JSONObject json = null;
            try {
                checkCancelled(opts);
                HttpUrl.Builder url = HttpUrl.get(PUT_URL).newBuilder()
                        .addQueryParameter("key", key).addQueryParameter("token", token);
                if (opts.params != null) {
                    for (Map.Entry<String, String> p : opts.params.entrySet()) {
                        url.addQueryParameter(p.getKey(), p.getValue());
                    }
                }
                Request request = new Request.Builder().url(url.build()).post(new FileBody(file, key, opts, main)).build();
                try (Response response = client.newCall(request).execute()) {
                    try {
                        json = new JSONObject(response.body().string());
                    } catch (JSONException e) {
                        json = null;
                    }
                    String error = null;
                    if (response.code() != 200) {
                        error = json != null && json.has("error") ? json.optString("error") : "HTTP " + response.code();
                    } else if (json == null) {
                        error = "bad response";
                    }
                    info = new ResponseInfo(response.code(), error);
                }
            } catch (IOException e) {
                info = opts.cancellationSignal != null && opts.cancellationSignal.isCancelled()
                        ? new ResponseInfo(ResponseInfo.CANCELLED, "cancelled by user")
                        : new ResponseInfo(ResponseInfo.NETWORK_ERROR, e.toString());
            }
            final ResponseInfo result = info;
            final JSONObject response = json;
            main.post(() -> handler.complete(key, result, response));
        }, "upload-" + key).start();
    }

    private static void checkCancelled(UploadOptions opts) throws IOException {
        if (opts.cancellationSignal != null && opts.cancellationSignal.isCancelled()) {
            throw new IOException("cancelled by user");
        }
    }

    /** The file's bytes, read in chunks: each chunk checks the signal and reports progress. */
    private static class FileBody extends RequestBody {
        private final File file;
        private final String key;
        private final UploadOptions opts;
        private final Handler main;

        FileBody(File file, String key, UploadOptions opts, Handler main) {
            this.file = file;
            this.key = key;
            this.opts = opts;
            this.main = main;
        }

        @Override
        public MediaType contentType() {
            return MediaType.parse(opts.mimeType);
        }

        @Override
        public long contentLength() {
            return file.length();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            long total = file.length();
            long sent = 0;
            try (InputStream in = new FileInputStream(file)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) {
                    checkCancelled(opts);
                    sink.write(buf, 0, n);
                    sent += n;
                    if (opts.progressHandler != null) {
                        final double percent = total > 0 ? (double) sent / total : 1;
                        main.post(() -> opts.progressHandler.progress(key, percent));
                    }
                }
            }
        }
    }
}
