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
