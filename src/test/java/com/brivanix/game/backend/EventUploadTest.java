package com.brivanix.game.backend;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brivanix.game.TestSupport;
import com.brivanix.game.main.MainActivity;
import com.brivanix.game.util.Md5Util;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import okhttp3.ConnectionPool;

import static com.brivanix.game.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 20: event upload, with the mend of issue 10 item 12 (the queue's executor shut down when the queue goes). */
@RunWith(RobolectricTestRunner.class)
public class EventUploadTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Offline, a tracked event is stored and queued but not sent; the network coming back restarts the
     * worker through the manifest's receiver, and the event reaches /v3/action, where it decrypts. A
     * dropped queue shuts its executor down.
     */
    @Test
    public void eventsReachTheServerOnceTheNetworkReturns() throws Exception {
        // one Application per test here, one per process on a device: the queue takes this one
        Field instance = JobQueue.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        network.setActiveNetworkInfo(null);

        String name = "ev-" + UUID.randomUUID();
        EventFlow.trackEventFull(app, name, "{\"level\":3}", 0, true);
        // the main screen starts the event flow, which hands what is stored to the queue
        Robolectric.buildActivity(MainActivity.class).setup();
        await("event queued", () -> queuedJobs() > 0);
        assertEquals(null, uploaded(name));

        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, true));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await("event uploaded", () -> uploaded(name) != null);
        JsonObject event = uploaded(name);
        assertEquals("{\"level\":3}", event.get("m").getAsString());
        await("job done", () -> queuedJobs() == 0);

        // a POST job whose body is no JSON object is sent as it is, and a PUT job's answer is closed
        String mark = "raw-" + UUID.randomUUID();
        JobData raw = new JobData();
        raw.mode = 1;
        raw.uri = "/v3/action";
        raw.body = "[\"" + mark + "\"]";
        JobQueue.getInstance().enqueueJob(raw);
        await("raw body uploaded", () -> TestSupport.http("GET", TestSupport.ADMIN + "events", null).contains(mark));
        await("raw job done", () -> queuedJobs() == 0);
        JobData put = new JobData();
        put.mode = 1;
        put.action = 2;
        put.uri = "/v3/action";
        put.body = "{\"level\":4}";
        JobQueue.getInstance().enqueueJob(put);
        await("put job done", () -> queuedJobs() == 0);
        ConnectionPool pool = HttpClientHolder.client.connectionPool();
        await("no connection left in use", () -> pool.connectionCount() == pool.idleConnectionCount());

        JobQueue queue = JobQueue.getInstance();
        Field executorField = JobQueue.class.getDeclaredField("executor");
        executorField.setAccessible(true);
        ExecutorService executor = (ExecutorService) executorField.get(queue);
        instance.set(null, null);
        queue = null;
        for (int i = 0; i < 50 && !executor.isShutdown(); i++) {
            System.gc();
            System.runFinalization();
            Thread.sleep(100);
        }
        assertTrue(executor.isShutdown());
    }

    /** A job the server refuses every time is tried ten times, then dropped. */
    @Test
    public void jobRefusedEveryTimeIsDroppedAfterTenTries() throws Exception {
        Field instance = JobQueue.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        TestSupport.admin("fail?path=/v3/refused&status=500&count=10", null);
        JobData job = new JobData();
        job.mode = 1;
        job.uri = "/v3/refused";
        job.body = "{\"level\":5}";
        JobQueue.getInstance().submitJob(1, job);
        // each pass of the worker, started as the network comes up, tries the job once more
        for (int left = 9; left >= 0; left--) {
            final int expected = left > 0 ? left : GONE;
            await(left + " tries left", () -> {
                app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                return triesLeft(Md5Util.md5(job.uri)) == expected;
            });
        }
    }

    private static final int GONE = Integer.MIN_VALUE;

    /** The retry count kept with the queued job under key, or GONE when there is no such job. */
    private int triesLeft(String key) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("job.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("select count from job where key = ?", new String[]{key})) {
            return c.moveToFirst() ? c.getInt(0) : GONE;
        } catch (RuntimeException e) {
            return GONE;
        }
    }

    /** The action named so in the events the server received and decrypted, or null. */
    private static JsonObject uploaded(String name) {
        for (JsonElement flow : JsonParser.parseString(TestSupport.http("GET", TestSupport.ADMIN + "events", null)).getAsJsonArray()) {
            assertEquals("8000", flow.getAsJsonObject().get("productId").getAsString());
            for (JsonElement action : flow.getAsJsonObject().getAsJsonArray("as")) {
                if (name.equals(action.getAsJsonObject().get("a").getAsString())) {
                    return action.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** Rows in the queue's table (job.db), read as another client of the database would. */
    private long queuedJobs() {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("job.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("select count(*) from job", null)) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
