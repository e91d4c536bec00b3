/*
 * Persists upload jobs in a local SQLite table and sends them to the server over HTTPS, retrying
 * failed ones. submitJob and startWorker only queue work on one background executor. persistJob
 * stores a gzipped JSON copy of a job and tries to send it right away, while processJobs later
 * walks every stored row. sendJob either PUTs raw bytes or POSTs an encrypted body, then deletes
 * the row or lowers its retry count. Database methods are synchronized on the singleton, and
 * trimJobs caps the table at 1500 rows.
 */
package com.brivanix.game.backend;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Process;
import android.text.TextUtils;

import com.brivanix.game.MyApplication;
import com.brivanix.game.network.RequestHeaders;
import com.brivanix.game.log.Logger;
import com.brivanix.game.util.CipherUtil;
import com.brivanix.game.util.DateUtils;
import com.brivanix.game.util.GzipUtil;
import com.brivanix.game.util.JsonBody;
import com.brivanix.game.util.Md5Util;
import com.brivanix.game.util.NetUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理后台提交的数据任务
 */
public class JobQueue {
    private static JobQueue instance;

    private ExecutorService executor = null;
    private JobDbHelper dbHelper;
    /**
     * Set by startWorker and cleared on each exit path of processJobs, so a startWorker call
     * during a pass does not queue a second one.
     */
    private boolean running;
    /**
     * Counts submitJob calls; persistJob trims the table whenever it reads a multiple of 100.
     */
    private int submitCount = 0;

    /**
     * 任务超过500条时记录的时间，每天最多更新一次
     */
    private long lastTrimTime = 0;

    private JobQueue(Context context) {
        dbHelper = new JobDbHelper(context);
        // The core size is 1 and the queue is unbounded. A ThreadPoolExecutor adds threads beyond
        // the core only when its queue is full, so tasks run one at a time in submission order.
        executor = new ThreadPoolExecutor(1, 2,
                30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), threadFactory);
    }

    /**
     * Created lazily with the application context; synchronized so that concurrent first calls
     * build a single instance.
     */
    public static synchronized JobQueue getInstance() {
        if (instance == null) {
            instance = new JobQueue(MyApplication.getAppContext());
        }
        return instance;
    }

    /**
     * 以mode 0提交Job
     */
    public void enqueueJob(JobData job) {
        // Mode 0 means every call inserts a new row.
        submitJob(0, job);
    }

    /**
     * 提交指定Mode的Job
     * 在后台线程中持久化并发送
     *
     * @param mode 为0时每次都新增一条记录，否则替换相同uri的旧记录
     * @param job  要提交的job
     */
    public void submitJob(final int mode, final JobData job) {
        submitCount++;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Any exception while storing is swallowed, and that job is dropped.
                try {
                    persistJob(mode, job);
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * 在后台线程处理数据库中所有待提交任务
     */
    public void startWorker() {
        if (running) {
            return;
        }
        running = true;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                processJobs();
            }
        });
    }

    /**
     * Returns the ids of all rows. An error returns what was read so far, or an empty list.
     */
    private synchronized List<Long> loadJobIds() {
        List<Long> result = new ArrayList<Long>();
        try {
            Cursor cursor = dbHelper.getReadableDatabase().query("job",
                    new String[] { "_id" }, null, null, null, null, null);
            if (cursor != null) {
                try {
                    int id = cursor.getColumnIndex("_id");
                    while (cursor.moveToNext()) {
                        result.add(cursor.getLong(id));
                    }
                } catch (Exception e) {
                    // ignore
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Decompresses the stored blob, rebuilds the JobData and copies the remaining retries from the
     * count column. Returns null if the row is gone or reading fails, and processJobs then skips
     * that id.
     */
    private synchronized JobData loadJob(long jobId) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        try {
            Cursor cursor = database.query("job", new String[] { "job", "time", "count" },
                    "_id=? ", new String[] { String.valueOf(jobId) }, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        byte[] bytes = GzipUtil.decompress(cursor.getBlob(cursor.getColumnIndex("job")));
                        String jobString = new String(bytes);
                        JobData jobData = JobData.fromJson(jobString);
                        jobData.retryCount = cursor.getInt(cursor.getColumnIndex("count"));
                        return jobData;
                    }
                } catch (Exception e) {

                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * One pass over the stored jobs: trim first, wait 2 seconds, then stop at once if there is no
     * network. Every tenth job rechecks the network.
     */
    private synchronized void processJobs() {
        trimJobs();

        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            Logger.error("HttpJob", "InterruptedException:", e);
        }

        if (!NetUtils.isNetworkAvailable(MyApplication.getAppContext())) {
            running = false;
            return;
        }
        List<Long> jobIds = loadJobIds();
        Logger.verbose("HttpJob", "doJobs:" + jobIds.size());

        int i = 0;
        for (long jobId : jobIds) {
            i++;
            // avoid waste of traffic for long queue
            if (i % 10 == 0 && !NetUtils.isNetworkAvailable(MyApplication.getAppContext())) {
                running = false;
                return;
            }
            JobData jobData = loadJob(jobId);
            if (jobData != null) {
                jobData.jobId = jobId;
                // A null, empty or "{}" body is deleted without sending.
                if (jobData.body == null || jobData.body.length() < 1 || jobData.body.equals("{}")) {
                    // body is empty
                    deleteJob(jobId);
                    continue;
                }

                // Rows flagged newApi are deleted here and never sent.
                if (jobData.newApi) {
                    deleteJob(jobId);
                    continue;
                }

                sendJob(jobData);
            }
        }
        running = false;
    }

    private synchronized void deleteJob(long jobId) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        try {
            database.delete("job", "_id=?", new String[] { String.valueOf(jobId) });
        } catch (Exception e) {
        }
    }

    /**
     * Stores one retry fewer than the job had, plus the current time; a job loaded with count 10
     * that fails is saved with 9.
     */
    private synchronized void updateJobRetry(long jobId, int retryCount) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("time", System.currentTimeMillis());
        v.put("count", retryCount - 1);
        try {
            database.update("job", v, "_id=?", new String[] { String.valueOf(jobId) });
        } catch (Exception e) {
        }
    }

    /**
     * Returns -1 when no row has the key or the query fails.
     */
    private synchronized long findJobIdByKey(String key) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        try {
            Cursor cursor = database.query("job", new String[] { "_id" },
                    "key=?", new String[] { key }, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Only actions 0 (encrypted POST) and 2 (PUT) that have a uri are stored; other jobs are
     * dropped silently. Every stored job starts with 10 retries.
     */
    private synchronized void persistJob(int mode, JobData job) {
        if (job.action != 0 && job.action != 2) {
            return;
        }
        if (job.uri == null) {
            return;
        }
        job.retryCount = 10;

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("mode", job.mode);
        try {
            // A body that is a JSON object gets vcode and the generation time gent, which sendJob
            // later sends as the X-VC2 and X-GEN headers. Any other body is stored unchanged.
            JSONObject json = new JSONObject(job.body);
            json.put("vcode", 8);
            json.put("gent", String.valueOf(System.currentTimeMillis()));
            job.body = json.toString();
        } catch (JSONException e) {
        }
        v.put("job", GzipUtil.compress(job.toString()));
        v.put("count", job.retryCount);
        String key;
        // Mode 0 appends the current millis to the uri hash, so each submission gets its own row.
        // Other modes use the hash alone and first delete the previous row with that key, keeping
        // only the newest job per uri.
        if (mode == 0) {
            key = Md5Util.md5(job.uri) + System.currentTimeMillis();
        } else {
            // 保存最新一条的数据，之前大量相同数据，没什么意义
            key = Md5Util.md5(job.uri);
            long jobId = findJobIdByKey(key);
            if (jobId >= 0) {
                deleteJob(jobId);
            }
        }
        v.put("key", key);
        // insert returns the new row id, or -1 on failure; sendJob uses this id to delete or
        // update the row.
        job.jobId = database.insert("job", null, v);

        // The job is tried once right after storing. Without network the row just waits for
        // processJobs.
        sendJob(job);

        // submitCount is read here on the worker thread, so it counts every submission made up to
        // now, not only this one.
        if (submitCount % 100 == 0) {
            trimJobs();
        }
    }

    /**
     * 超过1500条时删除多余的记录，只保留1500条
     */
    private synchronized void trimJobs() {
        // Counts rows through a full id query. Above 500 rows, lastTrimTime is stamped at most
        // once per day, as DateUtils.isSameDay decides. At 1500 rows or more, the first cnt - 1500
        // rows are deleted: 1520 rows delete 20, and exactly 1500 delete none.
        Cursor cursor = null;
        try {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            cursor = database.query("job", new String[]{"_id"}, null, null, null, null, null);
            if (cursor != null) {
                int cnt = cursor.getCount();
                if (cnt > 500 && !DateUtils.isSameDay(lastTrimTime, System.currentTimeMillis())) {
                    lastTrimTime = System.currentTimeMillis();
                }
                if (cnt < 1500) {
                    return;
                }

                try {
                    int id = cursor.getColumnIndex("_id");
                    int i = cnt - 1500;
                    // moveToNext runs before the counter test, and i-- > 0 allows exactly i
                    // deletions. Rows go in whatever order the query returns them, since it has no
                    // ORDER BY.
                    while (cursor.moveToNext() && i-- > 0) {
                        database.delete("job", "_id = ?", new String[] { String.valueOf(cursor.getLong(id)) } );
                    }
                } catch (Exception e) {

                }
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Returns without touching the row when the uri is missing, there is no network, or a mode 0
     * job has no Wi-Fi. Such jobs keep their retry count for a later pass.
     */
    private void sendJob(JobData jobData) {
        if (jobData == null || jobData.uri == null) {
            return;
        }
        if (!NetUtils.isNetworkAvailable(MyApplication.getAppContext())) {
            return;
        }
        if (jobData.mode == 0 && !NetUtils.isWifiConnected()) {
            return;
        }
        // 413 remains only when a non-IO exception escapes before a status is read. Like the 404
        // set for IO errors, it leads to a retry.
        int code = 413;
        try {
            String vc2 = "";
            String gen = "";
            try {
                // vcode and gent, added by persistJob, are read back for the headers; a body
                // without them sends empty values.
                JSONObject obj = new JSONObject(jobData.body);
                vc2 = obj.optString("vcode");
                gen = obj.optString("gent");
            } catch (Exception e) {
            }

            if (jobData.action == 2) {
                code = putBytes(jobData.uri, jobData.body.getBytes(), jobData.xnetId, vc2, gen);
            } else {
                code = postEncryptedJson(jobData.uri, jobData.body, jobData.xnetId, vc2, gen);
            }
        } catch (IOException e) {
            code = 404;
        } catch (Exception e) {
        }
        // Any 2xx or a 400 counts as done and deletes the row; every other code goes back for
        // retry, until a failure leaves no retry and the row is deleted too.
        if (code >= 200 && code < 300 || code == 400) {
            code = 200;
        }
        // Retry trace: a job is stored with count 10, each failed attempt lowers it by one, and a
        // failure at count 1 deletes the row. A job therefore gets at most 10 attempts that reach
        // the network.
        if (code == 200 || jobData.retryCount <= 1) {
            // delete ok job, or a failed one out of retries
            deleteJob(jobData.jobId);
        } else {
            // retry failed job
            updateJobRetry(jobData.jobId, jobData.retryCount);
        }
    }

    /**
     * PUTs the raw body bytes without CipherUtil. It adds the shared request headers plus X-VC2,
     * X-GEN and, when known, the network tag NT.
     */
    private int putBytes(String uri, byte[] bytes, String xnetId, String vc2, String gen)
            throws IOException {
        String url = buildUrl(uri);
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), bytes);
        Request.Builder builder = new Request.Builder().put(body).url(url);
        RequestHeaders.addHeaders(builder, MyApplication.getAppContext());
        builder.header("X-VC2", vc2);
        builder.header("X-GEN", gen);
        if (! TextUtils.isEmpty(xnetId)) {
            builder.header("NT", xnetId);
        }
        Response response = HttpClientHolder.client.newCall(builder.build()).execute();
        response.close();
        return response.code();
    }

    /**
     * Adds productId and rstime to the JSON body, encrypts the bytes with CipherUtil and posts
     * them; the server's status code is the result.
     */
    private int postEncryptedJson(String uri, String json, String xnetId, String vc2, String gen)
            throws Exception {
        JsonBody reqJson = null;
        try {
            reqJson = new JsonBody(json);
            reqJson.put("productId", "8000");
            reqJson.put("rstime", System.currentTimeMillis());
        } catch (JSONException e) {
            Logger.error("gq", "http post Zip error: " + e);
        }
        // A body that isn't a JSON object is sent as it is.
        byte[] bytes = (reqJson != null ? reqJson.toString() : json).getBytes();
        return postBytes(uri, CipherUtil.encrypt(bytes), xnetId, vc2, gen);
    }

    /**
     * Uses the same headers as putBytes but sends a POST; it closes only the response body, then
     * returns the status code.
     */
    private int postBytes(String uri, byte[] bytes, String xnetId, String vc2, String gen)
            throws Exception {
        String url = buildUrl(uri);

        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), bytes);
        Request.Builder builder = new Request.Builder().post(body).url(url);
        RequestHeaders.addHeaders(builder, MyApplication.getAppContext());
        builder.header("X-VC2", vc2);
        builder.header("X-GEN", gen);
        if (!TextUtils.isEmpty(xnetId)) {
            builder.header("NT", xnetId);
        }

        Response response = HttpClientHolder.client.newCall(builder.build()).execute();
        ResponseBody responseBody = response.body();
        if(responseBody != null) responseBody.close();
        return response.code();
    }

    private static final String SERVER_HOST = "api.service.example";

    private String buildUrl(String uri) {
        StringBuilder url = new StringBuilder("https://");
        url.append(SERVER_HOST).append(uri);
        return url.toString();
    }

    /**
     * If the singleton is ever collected, this closes the database and stops the executor.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        try {
            if (dbHelper != null) {
                dbHelper.close();
            }
            if (executor != null && !executor.isShutdown()) {
                executor.shutdown();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Names threads HttpJob-1, HttpJob-2 and so on.
     */
    public static class JobThreadFactory implements ThreadFactory {

        AtomicInteger threadCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "HttpJob-" + threadCount.getAndIncrement()) {
                @Override
                public void run() {
                    // Process.setThreadPriority with one argument changes the calling thread, so
                    // it is called inside run to lower the new thread itself.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    super.run();
                }
            };
        }
    }

    public static final JobThreadFactory threadFactory = new JobThreadFactory();

    /**
     * job.db holds one row per job: retry count, delivery mode, last retry time, dedup key and the
     * gzipped job JSON.
     */
    private class JobDbHelper extends SQLiteOpenHelper {

        public JobDbHelper(Context context) {
            super(context, "job.db", null, DB_VER);
        }

        private static final int DB_VER = 2;

        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuilder sb = new StringBuilder("create table job (");
            sb.append("_id integer primary key autoincrement, ");
            sb.append("count integer, mode integer, time integer, ");
            sb.append("key text, ");
            sb.append("job blob)");
            db.execSQL(sb.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table and recreates the same schema, which discards the
            // queued jobs.
            StringBuilder sb = new StringBuilder("drop table if exists job");
            db.execSQL(sb.toString());
            sb = new StringBuilder("create table job (");
            sb.append("_id integer primary key autoincrement, ");
            sb.append("count integer, mode integer, time integer, ");
            sb.append("key text, ");
            sb.append("job blob)");
            db.execSQL(sb.toString());
        }
    }

}
