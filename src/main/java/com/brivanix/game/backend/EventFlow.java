/*
 * Collects app events in memory, folds them into one JSON flow record kept in SharedPreferences,
 * and periodically hands that record to JobQueue for upload. trackEvent, trackEventWithLabel and
 * trackEventFull build a TrackedEvent, and enqueueEvent decides when flush should run on the
 * shared PoolHandler thread. flush appends pending events to the stored record's "as" array.
 * replayStored turns the stored record into a JobData posted to /v3/action, then empties the
 * preferences. Once initScheduler has created FlushScheduler, it repeats the flush every 15
 * seconds and the replay every 30 seconds, and start also replays at once.
 */
package com.brivanix.game.backend;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.brivanix.game.MyApplication;
import com.brivanix.game.thread.PoolHandler;
import com.brivanix.game.thread.PoolMessage;
import com.brivanix.game.util.DeviceIdUtil;
import com.brivanix.game.util.PrefUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事件流工具类
 * <p>
 * 批量提交点击事件到服务器
 */
public class EventFlow {

    /**
     * 保存配置读写的SharedPreferences引用
     */
    private static SharedPreferences prefs;

    /**
     * App启动时间做时间基准点
     */
    private static long startTime = 0;

    private static long lastStamp = 0;

    /**
     * 首次调用时创建，用于调度事件提交
     */
    private static PoolHandler scheduler;

    /**
     * 待提交的事件列表
     */
    private static final List<TrackedEvent> pendingEvents
            = Collections.synchronizedList(new ArrayList<TrackedEvent>());

    /**
     * 上一次提交时间
     */
    private static long lastFlushTime = 0;

    /**
     * 跟踪事件流的开始
     */
    public static void start(final Context context) {
        // The base time is set only once, so a second start call keeps measuring from the first;
        // trackEventFull also sets it if start never ran.
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        // The scheduler must exist before the post below, and its first creation also queues the
        // first flush and replay ticks.
        initScheduler();

        // Preferences are opened on the scheduler thread, and START is enqueued before
        // replayStored sends what earlier runs stored.
        scheduler.post(new Runnable() {
            @Override
            public void run() {
                initPrefs(context);
                trackEvent(context, "START");
                replayStored();
            }
        });
    }

    /**
     * Lazily opens the private "event_flow" preference file; flush and start call it before
     * reading prefs.
     */
    private static void initPrefs(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("event_flow", Context.MODE_PRIVATE);
        }
    }

    private static void initScheduler() {
        if (scheduler == null) {
            scheduler = new FlushScheduler();
            // Message 111 drives the periodic flush and 112 the periodic replay; FlushScheduler
            // re-arms each one after handling it.
            scheduler.sendEmptyMessageDelayed(111, 15000);
            scheduler.sendEmptyMessageDelayed(112, 30000);
        }
    }

    /**
     * Type of events
     */
    static class TrackedEvent {
        String name;
        long durationMs;
        long timestamp;
        String label;
        /**
         * True only when the caller passed a positive duration; it adds the creation timestamp
         * under "t".
         */
        private boolean timed;
        private int deletedCount;

        public TrackedEvent(String name, long durationMs, String label, boolean trace) {
            this.name = name;
            this.durationMs = durationMs;
            this.label = label;
            this.timed = trace;
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * Serializes with short keys: "a" for name, "dt" for duration, "m" for label. A null label
         * leaves "m" out, because org.json's put removes the key for a null value.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("a", name);
                json.put("dt", durationMs);
                json.put("m", label);
                if (this.timed) {
                    json.put("t", this.timestamp);
                }
                if (this.deletedCount != 0) {
                    json.put("del", this.deletedCount);
                }
            } catch (JSONException e) {
            }
            return json;
        }
    }

    /**
     * Plain event with no label; its duration is the time since the base, and it is queued without
     * forcing a flush.
     */
    public static void trackEvent(Context context, String event) {
        trackEventFull(context, event, null, 0, false);
    }

    public static void trackEventWithLabel(Context context, String event, String label) {
        trackEventFull(context, event, label, 0, false);
    }


    /**
     * For events with param
     *
     * @param params  key-values, even separated string-object pairs
     */
    public static String toJsonParams(Object... params) {
        // Reads params as key/value pairs. A trailing odd element is ignored, pairs whose key is
        // not a String are skipped, and a repeated key keeps its last value. For example ("level",
        // 3, "won", true) gives {"level":3,"won":true}, with key order not fixed because a HashMap
        // backs it.
        HashMap<String, Object> lbls = new HashMap<String, Object>();
        for (int i = 0; i < params.length / 2; i++) {
            if (params[2 * i] instanceof  String) {
                String key = (String) params[2 * i];
                lbls.put(key, params[2 * i + 1]);
            }
        }

        return new Gson().toJson(lbls);
    }

    public static void trackEventFull(Context context, String name,
                                      String label, long durationMs, boolean flushNow) {
        // A null context falls back to the application context.
        if (context == null) {
            context = MyApplication.getAppContext();
        }

        if (startTime == 0) {
            // no track started, use curr time as base
            startTime = System.currentTimeMillis();
        }

        // A zero duration means not timed: dt becomes the time elapsed since startTime, so base
        // 1000 and now 4500 give 3500, and no timestamp is written. A positive duration is kept as
        // given and marks the event timed. A negative one is kept but not marked timed.
        TrackedEvent e = new TrackedEvent(name,
                durationMs == 0 ? System.currentTimeMillis() - startTime : durationMs,
                label, durationMs > 0);

        // Only the application context is captured by the flush task posted later.
        enqueueEvent(context.getApplicationContext(), e, flushNow);
    }

    private static void enqueueEvent(final Context context,
                                     final TrackedEvent event,
                                     final boolean flushNow) {
        // The list is already synchronized, but this lock pairs with the one flush holds while it
        // copies and clears the list.
        synchronized (pendingEvents) {
            pendingEvents.add(event);
        }
        // Flushes when five or more events wait, when over 3 seconds have passed since the last
        // triggered flush, or on request. lastFlushTime starts at 0, so the first event of a run
        // always triggers a flush.
        if (pendingEvents.size() >= 5
                || System.currentTimeMillis() - lastFlushTime > 3000
                || flushNow) {
            lastFlushTime = System.currentTimeMillis();

            flushAsync(context, flushNow);
        }
    }

    private static void flushAsync(final Context context, final boolean flushNow) {
        initScheduler();

        scheduler.post(new Runnable() {
            @Override
            public void run() {
                flush(context, flushNow);
            }
        });
    }

    /**
     * Merges pending events into the stored flow record. When nothing is stored yet (first run, or
     * after replayStored cleared it), a new record starts with language, SDK level, device id and
     * base time "ft". Actions already under "as" are kept, and new ones are appended after them.
     */
    private static void flush(Context context, boolean flushNow) {
        initPrefs(context);
        String flowStr = prefs.getString("flow", "");
        try {
            JSONObject flow;
            if (!TextUtils.isEmpty(flowStr)) {
                flow = new JSONObject(flowStr);
            } else {
                flow = new JSONObject();
                flow.put("lan", Locale.getDefault().getLanguage());
                flow.put("os", Build.VERSION.SDK_INT);
                flow.put("dev", DeviceIdUtil.getDeviceId(context));
                flow.put("ft", startTime);
            }

            JSONArray actions = null;
            if (flow.has("as")) {
                actions = flow.optJSONArray("as");
                flow.remove("as");
            }
            if (actions == null) {
                actions = new JSONArray();
            }
            // Copying and clearing happen under one lock, so an event added by enqueueEvent cannot
            // slip in between the two steps and be lost.
            synchronized (pendingEvents) {
                for (TrackedEvent event : pendingEvents) {
                    actions.put(event.toJson());
                }
                pendingEvents.clear();
            }
            flow.put("as", actions);

            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString("flow", flow.toString());
            PrefUtils.apply(editor);

            // flush after save
            if (flushNow) {
                // With flushNow a replay tick is queued 30 seconds out. The 112 handler removes
                // other pending 112 messages first, so extra ticks collapse into one.
                scheduler.sendEmptyMessageDelayed(112, 30000);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Hands the stored record to JobQueue, then clears the preference file, so the next flush
     * starts a new record with fresh header fields. Nothing happens when no record is stored.
     */
    private static void replayStored() {
        if (prefs == null) {
            prefs = MyApplication.getAppContext().getSharedPreferences("event_flow", Context.MODE_PRIVATE);
        }

        String flowStr = prefs.getString("flow", "");
        if (!TextUtils.isEmpty(flowStr)) {
            JobData job = new JobData();
            try {
                JSONObject flow = new JSONObject(flowStr);
                // Action 0 takes JobQueue's encrypted POST path, and mode 1 lets it send on any
                // network rather than only on Wi-Fi. enqueueJob persists with a fresh key, so each
                // replay becomes its own row.
                job.action = 0;
                job.mode = 1;
                job.uri = "/v3/action";
                job.body = flow.toString();

                JobQueue jobQueue = JobQueue.getInstance();
                jobQueue.enqueueJob(job);

                // clear after job enqueued.
                SharedPreferences.Editor editor = prefs.edit();
                // clear() empties the whole "event_flow" file, not just the flow key. It runs only
                // after the job is queued; if parsing throws first, the record stays for the next
                // replay.
                PrefUtils.apply(editor.clear());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Handles the two repeating ticks on the scheduler thread.
     */
    private static class FlushScheduler extends PoolHandler {
        @Override
        public void handleMessage(PoolMessage msg) {
            // Flushes only when something is pending, but the tick is re-armed either way after
            // removing any duplicate.
            if (msg.what == 111) {
                // schedule flush events every 15s
                if (pendingEvents.size() > 0) {
                    flush(MyApplication.getAppContext(), false);
                }
                removeMessages(111);
                sendEmptyMessageDelayed(111, 15000);
            } else if (msg.what == 112) {
                // Dropping other queued 112 messages first keeps a single replay tick, even after
                // flush with flushNow added one.
                removeMessages(112);
                // schedule replay stored every 30s
                replayStored();
                sendEmptyMessageDelayed(112, 30000);
            }
        }
    }
}
