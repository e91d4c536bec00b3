/*
 * Runs one download on its own thread: each attempt may resume from a ".hcf" temp file with a
 * Range header, streams the response into that file in 128 KiB chunks, then renames it to the
 * final path. Failures travel as integer codes in DownloadException; code -2 makes run try again
 * two seconds later. The task's state field is polled between chunks and while waiting, so a pause
 * (1), cancel (4) or stop (5) set on the task ends the run. finish writes the last code to the
 * record, unpacks archives when the record asks for it, and reports the code.
 */
package com.brivanix.game.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.TextUtils;

import com.brivanix.game.archive.GameArchive;
import com.brivanix.game.util.ArchiveExtractor;
import com.brivanix.game.files.FileHelper;
import com.brivanix.game.storage.SafFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Locale;

public class DownloadThread extends Thread implements BufferedFileWriter.WriteListener {
    /**
     * Shared with the queue; its state field is read under a lock on the task itself.
     */
    DownloadTask task;
    DownloadListener notifier;
    protected Context context;

    public DownloadThread(Context context, DownloadTask task, DownloadListener notifier) {
        this.context = context;
        this.task = task;
        this.notifier = notifier;
    }

    /**
     * A cancel is checked first, so a cancelled task is reported as -1 and never extracted, even
     * if its data finished.
     */
    private void finish(int code) {

        // -1 or a cancelled task (state 4) is reported as -1
        if (code == -1 || task.state == 4) {
            code = -1;
            task.info.updateStatus(code);
            notifier.onStatusChanged(task, code);
            return;
        }

        // extract mode 1: unpack the downloaded file
        if (code == 0 && task.info.extractMode == 1) {
            if (!GameArchive.isGameFile(task.info.path)) {
                File srcfile = new File(task.info.path);
                File newPath = new File(task.info.path + ".ext");
                try {
                    ArchiveExtractor.extract(srcfile, newPath);
                    // write .extract marker file
                    new File(newPath, ".extract").createNewFile();
                    task.info.updateExtractPath(newPath.getAbsolutePath());
                } catch (IOException e) {
                    code = 7;
                }
            } else {
                task.info.updateExtractPath(task.info.path);
            }

        }

        task.info.updateStatus(code);
        notifier.onStatusChanged(task, code);
    }

    @Override
    public void run() {
        // Start is announced once, before the first attempt, not on each retry.
        notifier.onTaskStarted(task);
        task.broadcastAction("filedownloader.start.action");
        DownloadState state = new DownloadState();
        state.startTime = System.currentTimeMillis();
        state.url = task.info.url;

        // -2 means retry after a delay
        int ret = -2;
        long retryAt = 0L;
        // retryAt holds an absolute deadline, not a duration. For example, a failure at
        // t=10000 waits until t=12000, polling every 50 ms so owner requests are seen during the
        // wait.
        for (; ; ) {
            if (retryAt > 0) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                } finally {
                    if (retryAt <= System.currentTimeMillis()) {
                        retryAt = 0;
                    }
                }
            }
            // An attempt runs only when no retry deadline is pending; any result other than -2
            // ends the loop.
            if (retryAt == 0) {
                ret = performDownload(state);
                if (ret == -2) {
                    retryAt = System.currentTimeMillis() + 2000L;
                } else {
                    break;
                }
            }
            try {
                // Checked on every pass, including during a retry wait, so a pause arriving then
                // ends the run with code 1 without another attempt.
                checkOwnerRequest();
            } catch (DownloadException de) {
                ret = de.code;
                break;
            }
        }
        // The final status is recorded and announced before running is cleared.
        finish(ret);
        task.broadcastAction("filedownloader.stop.action");
        task.running = false;
    }

    /**
     * Characters in the allowed set stay as they are, so separators and existing %-escapes survive
     * while a space, for example, becomes %20.
     */
    private String encodeUrl(String path) {
        return Uri.encode(path, "-![.:/,%?&=]");
    }

    /**
     * The steps run in this order for a reason: a temp file already complete finishes the download
     * with no connection; the Range header must be set before connecting; readHeaders may change
     * the path and resumeOffset that openDestination uses. Returns 0, -2 for a retry, or a failure
     * code, with any unexpected Throwable mapped to 6. The finally always disconnects and closes
     * the writer, ignoring close errors, so the next attempt starts with no open file.
     */
    public int performDownload(DownloadState state) {
        state.reset();
        // reset sets totalBytes to -1; the known size from the record replaces it.
        state.totalBytes = task.info.totalBytes;
        int ret = 0;
        HttpURLConnection connection = null;
        try {
            if (resumeFromPartial(state)) {
                return ret;
            }
            String safeUrl = encodeUrl(state.url);
            connection = HttpConnector.openConnection(safeUrl);

            addRangeHeader(state, connection);
            checkNetwork();
            connectAndCheck(state, connection);
            readHeaders(state, connection);
            openDestination(state);

            readStream(state, openStream(state, connection));

            return 0;
        } catch (DownloadException de) {
            ret = de.code;
            return ret;
        } catch (Throwable t) {
            return 6;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            try {
                if (state.writer != null) {
                    state.writer.flush();
                    state.writer.close();
                }
                state.writer = null;
            } catch (IOException e) {
            }
        }
    }

    /**
     * No active network gives 21; a record with netType 0 runs only on WiFi and gives 22 on any
     * other network.
     */
    private void checkNetwork() throws DownloadException {
        Integer curNetType = FileUtils.activeNetworkType(context);
        if (curNetType == null) {
            throw new DownloadException(21, "network not work!");
        } else if (curNetType != ConnectivityManager.TYPE_WIFI && task.info.netType == 0) {
            throw new DownloadException(22, "network not work!");
        }
    }

    /**
     * Guards avoid division by zero and cap at 100; e.g. total 1000 and current 250 give 25.
     */
    private int computePercent(long total, long current) {
        if (total <= 0 || current <= 0)
            return 0;
        if (current >= total)
            return 100;
        return (int) ((current * 100) / total);
    }

    /**
     * Reports when the percent changes, when more than 32 MiB arrived since the last report, or
     * when any bytes arrived and over 3 s passed; on a 10 GB file 1% is 100 MB, so the byte rule
     * reports more often.
     */
    private void reportProgress(DownloadState state) {
        final long now = System.currentTimeMillis();
        int percent = computePercent(task.info.totalBytes, task.info.currentBytes);
        if (percent != state.lastPercent
                || task.info.currentBytes - state.lastBytes > 33554432L
                || (task.info.currentBytes != state.lastBytes
                && now - state.lastUpdate > 3000L)) {
            state.startTime = now;
            state.lastBytes = task.info.currentBytes;
            state.lastPercent = percent;
            state.lastUpdate = now;
            notifier.onTaskUpdated(task);
        }
    }

    private void readStream(DownloadState state, InputStream entityStream) throws DownloadException {
        int bufferSize = 131072;
        byte data[] = new byte[bufferSize];

        while (true) {
            int bytesRead = readChunk(state, data, entityStream);
            if (bytesRead == -1) { // success, end of stream already reached
                moveToDestination(state);
                return;
            }
            // Resetting after each good read makes the retry limit count only failures in a row
            // without progress, since reset does not clear retryCount.
            state.retryCount = 0;
            writeChunk(state, data, bytesRead);
            reportProgress(state);
            checkOwnerRequest();
        }
    }

    /**
     * Pause and cancel requests are cleared to 0 when consumed, so each fires once; a stop request
     * is left set and fires at every check.
     */
    private void checkOwnerRequest() throws DownloadException {
        synchronized (task) {
            if (this.task.state == 1) {
                this.task.state = 0;
                throw new DownloadException(1, "download paused by owner");
            } else if (this.task.state == 4) {
                this.task.state = 0;
                throw new DownloadException(-1, "download cancel by owner");
            } else if (this.task.state == 5) {
                throw new DownloadException(22, "download stop by owner");
            }
        }
    }

    /**
     * The writer's byte count is the final length. When there is no writer, as on the resume path,
     * the file length is used, and for a SafFile the length is polled every 200 ms, 22 times at
     * most (about 4.4 s), until it reaches totalBytes.
     */
    private void moveToDestination(DownloadState state) throws DownloadException {
        long finalLength = -1;
        try {
            // close the output stream before we try to read from it
            if (state.writer != null) {
                state.writer.flush();
                state.writer.close();
                finalLength = state.writer.totalBytes;
                state.writer = null;
            }
        } catch (IOException e) {
            if (!FileUtils.isStorageAvailable(task.info.path)) {
                throw new DownloadException(2, "external media not mounted while writing destination file");
            } else if (FileUtils.availableBytes(task.info.path) < 131072L) {
                throw new DownloadException(2, "insufficient space while writing destination file", e);
            } else {
                throw new DownloadException(3, "while writing destination file: " + e.toString(), e);
            }
        }

        File tempFile = FileHelper.getFile(state.tempPath);
        if (finalLength < 0) {
            int retry = 0;
            if (task.info.totalBytes >= 0 && tempFile instanceof SafFile) {
                while (tempFile.length() != task.info.totalBytes) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                    if (retry > 20) {
                        break;
                    }
                    retry++;
                }
            }
            finalLength = tempFile.length();
        }
        // make sure we have all of the data.
        if (task.info.totalBytes >= 0 && finalLength != task.info.totalBytes) {
            // An owner request wins over the short-file error, so a pause is not turned into a
            // retry.
            checkOwnerRequest();
            throw new DownloadException(discardOrRetry(state),
                    "closed socket before end of file");
        }

        File destFile = FileHelper.getFile(state.path);
        // Any old file at the destination is removed first so the rename can take its place.
        if (destFile.exists()) {
            destFile.delete();
        }
        if (!tempFile.renameTo(destFile)) {
            if (!FileUtils.isStorageAvailable(task.info.path)) {
                throw new DownloadException(2, "external media not mounted while writing destination file");
            } else {
                throw new DownloadException(3, "Rename error");
            }
        }
    }

    /**
     * Write errors are sorted: storage gone or under 128 KiB free gives 2, anything else 3.
     */
    private void writeChunk(DownloadState state, byte[] data,
                            int bytesRead) throws DownloadException {
        try {
            state.writer.write(data, 0, bytesRead);
        } catch (IOException e) {
            if (!FileUtils.isStorageAvailable(task.info.path)) {
                throw new DownloadException(2, "external media not mounted while writing destination file");
            } else if (FileUtils.availableBytes(task.info.path) < 131072L) {
                throw new DownloadException(2, "insufficient space while writing destination file", e);
            } else {
                throw new DownloadException(3, "while writing destination file: " + e.toString(), e);
            }
        }
    }

    /**
     * On a read failure the owner request is checked before classifying, so a pause or cancel is
     * reported instead of a retry.
     */
    private int readChunk(DownloadState state, byte[] data,
                          InputStream entityStream) throws DownloadException {
        int bytesRead = -1;
        try {
            bytesRead = entityStream.read(data);
        } catch (IOException ex) {
            checkOwnerRequest();
            throw new DownloadException(discardOrRetry(state), "while reading response: " + ex.toString(), ex);
        }
        return bytesRead;
    }

    private InputStream openStream(DownloadState state, HttpURLConnection connection) throws DownloadException {
        try {
            return connection.getInputStream();
        } catch (IOException ex) {
            checkOwnerRequest();
            throw new DownloadException(discardOrRetry(state), "while getting entity: " + ex.toString(), ex);
        }
    }

    /**
     * Connects and checks the response status.
     */
    private void connectAndCheck(DownloadState state, HttpURLConnection connection) throws DownloadException {
        try {
            connection.connect();
            final int statusCode = connection.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_PARTIAL) {
                throw new DownloadException(5, "http response status :" + statusCode);
            }

        } catch (IllegalArgumentException ex) {
            throw new DownloadException(4, "while trying to execute request: " + ex.toString(), ex);
        } catch (IOException ex) {
            checkOwnerRequest();
            throw new DownloadException(discardOrRetry(state),
                    "while trying to execute request: " + ex.toString(), ex);
        }
    }

    /**
     * Without a network: 22 for netType 0, else 21. With one: -2 while retryCount is 0, 1 or 2,
     * counting up each time; at 3 it gives 4.
     */
    private int discardOrRetry(DownloadState state) {
        if (FileUtils.activeNetworkType(context) == null) {
            return task.info.netType == 0 ? 22 : 21;
        } else {
            if (state.retryCount < MAX_RETRIES) {
                state.retryCount += 1;
                return -2;
            }
            return 4;
        }

    }

    /**
     * A negative currentBytes means a fresh download. A temp file shorter than the record is
     * deleted and the download starts over; a longer one is resumed at currentBytes, e.g. record
     * 5000 and file 6000 resume at 5000. True only when the file already holds totalBytes, after
     * it has been moved into place.
     */
    private boolean resumeFromPartial(DownloadState state) throws DownloadException {
        if (task.info.currentBytes < 0) {
            return false;
        }
        File hcfFile = FileHelper.getFile(task.info.path + ".hcf");
        if (!hcfFile.exists()) {
            return false;
        }
        state.resumeOffset = hcfFile.length();
        if (state.resumeOffset < task.info.currentBytes) {
            hcfFile.delete();
            state.resumeOffset = 0;
            return false;
        } else if (state.resumeOffset > task.info.currentBytes) {
            state.resumeOffset = task.info.currentBytes;
            return false;
        }
        if (task.info.totalBytes >= 0 && state.resumeOffset >= task.info.totalBytes) {
            task.info.currentBytes = task.info.totalBytes;
            state.tempPath = task.info.path + ".hcf";
            state.path = task.info.path;
            moveToDestination(state);
            return true;
        }
        return false;
    }

    /**
     * Requests only the remaining bytes when resuming.
     */
    private void addRangeHeader(DownloadState state, HttpURLConnection connection) {
        if (state.resumeOffset > 0) {
            connection.setRequestProperty("Range", "bytes=" + state.resumeOffset + "-");
        }
    }

    /**
     * "Text/HTML; charset=UTF-8" becomes "text/html"; a null input throws inside the try and
     * yields null.
     */
    private static String normalizeMime(String mime) {
        try {
            String cleaned = mime.trim().toLowerCase(Locale.ENGLISH);
            int pos = cleaned.indexOf(';');
            if (pos != -1) {
                cleaned = cleaned.substring(0, pos);
            }
            return cleaned;
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * A server that ignores Range sends no Content-Range, so resumeOffset drops to 0 and the file
     * is rewritten from the start. Name, type and length headers are read only for fresh
     * downloads; Content-Length is ignored when Transfer-Encoding is present, and a non-numeric
     * value makes performDownload return 6.
     */
    private void readHeaders(DownloadState state, HttpURLConnection connection) throws DownloadException {
        if (state.resumeOffset > 0) {
            String contentRange = connection.getHeaderField("Content-Range");
            if (TextUtils.isEmpty(contentRange)) {
                // Content-Range 没有收到,服务端不支持断点
                state.resumeOffset = 0;
            }
        }
        String newPath = task.info.path;
        if (task.info.currentBytes < 0) {

            // Check for a content-disposition.
            String contentDisposition = connection.getHeaderField("Content-Disposition");
            if (contentDisposition != null) {
                state.contentDisposition = contentDisposition;
            }
            String contentLocation = connection.getHeaderField("Content-Location");
            if (contentLocation != null) {
                state.contentLocation = contentLocation;
            }

            // Check for a MIME type.
            if (state.mimeType == null) {
                String mimeType = connection.getHeaderField("Content-Type");
                if (mimeType != null) {
                    state.mimeType = normalizeMime(mimeType);
                }
            }

            String transferEncoding = connection.getHeaderField("Transfer-Encoding");
            if (transferEncoding == null) {
                String contentLength = connection.getHeaderField("Content-Length");
                if (contentLength != null) {
                    state.contentLength = Long.parseLong(contentLength);
                    state.totalBytes = state.contentLength + state.resumeOffset;
                }
            }
            try {
                newPath = FileUtils.resolveTargetPath(task.info.url, task.info.path, state.contentDisposition, state.contentLocation, state.mimeType);
            } catch (IOException e) {
                throw new DownloadException(3, "getUniqueFilename error");
            }
        }
        // The record is updated and reported only when something changed; a resume at 5000 whose
        // record already shows 5000 with the same size and path sends nothing.
        if (!newPath.equals(task.info.path)
                || task.info.totalBytes != state.totalBytes
                || task.info.currentBytes != state.resumeOffset) {
            //可能是断点下载，所以需要附加当前下载数据
            task.info.updatePath(newPath);
            task.info.updateTotalBytes(state.totalBytes);
            task.info.updateCurrentBytes(state.resumeOffset);
            notifier.onTaskUpdated(task);
        }
    }

    /**
     * An existing temp file is kept only when resuming; otherwise it is recreated empty. The
     * writer starts at resumeOffset with a 128 KiB buffer and reports writes back here.
     */
    private void openDestination(DownloadState state) throws DownloadException {
        state.tempPath = task.info.path + ".hcf";
        state.path = task.info.path;
        File tempFile = FileHelper.getFile(state.tempPath);
        if (!tempFile.exists()) {
            try {
                tempFile.createNewFile();
            } catch (IOException e) {
                throw new DownloadException(3, "create new file error");
            }
        } else if (state.resumeOffset == 0) {
            tempFile.delete();
            try {
                tempFile.createNewFile();
            } catch (IOException e) {
                throw new DownloadException(3, "create new file error");
            }
        }

        try {
            state.writer = new BufferedFileWriter(tempFile, 131072, state.resumeOffset, this, state);
        } catch (FileNotFoundException exc) {
            throw new DownloadException(3, "create new file error");
        } catch (Exception e) {
            throw new DownloadException(3, "seek file error");
        }
    }

    /**
     * Adds each length the writer reports to currentBytes, which reportProgress then reads.
     */
    @Override
    public void onWrite(Object writeState, byte[] data, int start, int len) {
        task.info.addCurrentBytes(len);
    }

    /**
     * Number of retries in a row without new data before code 4.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * One instance serves every attempt of a run; reset clears header and progress fields but
     * keeps url, startTime, paths, writer and retryCount.
     */
    protected static class DownloadState {

        DownloadState() {
            reset();
        }

        void reset() {
            resumeOffset = 0;
            contentDisposition = null;
            contentLocation = null;
            mimeType = null;
            lastUpdate = 0;
            lastBytes = 0;
            totalBytes = -1;
            contentLength = -1;
            lastPercent = 0;
        }

        String url;

        long startTime = 0;

        long lastUpdate = 0;

        long lastBytes = 0;

        int lastPercent = 0;

        String contentDisposition;

        String contentLocation;

        String mimeType;

        long contentLength;

        long totalBytes;

        long resumeOffset = 0;

        String tempPath;

        String path;

        BufferedFileWriter writer = null;

        int retryCount = 0;
    }

    /**
     * Extends Throwable, so performDownload catches it in its own clause ahead of the general one
     * that maps to 6.
     */
    private class DownloadException extends Throwable {

        public int code;


        public DownloadException(int statusCode, String msg) {
            super(msg);
            this.code = statusCode;
        }

        public DownloadException(int statusCode, String msg, Throwable t) {
            super(msg, t);
            this.code = statusCode;
        }
    }
}
