/* Stand-in for the voice SDK's engine (com.tencent.gcloud.voice): no audio and no voice server; it keeps the room, mic and
   speaker state. JoinTeamRoom answers OnJoinRoom(1, room, memberId) and QuitRoom answers OnQuitRoom(1, room) on the next Poll(). */
package com.tencent.gcloud.voice;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GCloudVoiceEngine {
    private static final GCloudVoiceEngine instance = new GCloudVoiceEngine();

    private final List<Runnable> pending = new ArrayList<>();
    private IGCloudVoiceNotify notify;
    private String serverInfo, appId, appKey, openId;
    private int mode;
    private String room;
    /** Alone in every room: member 0. */
    private final int memberId = 0;
    private boolean micOpen, speakerOpen;

    public static GCloudVoiceEngine getInstance() {
        return instance;
    }

    public int EnableLog(boolean enable) {
        return 0;
    }

    public int init(Context context, Activity activity) {
        return 0;
    }

    public int SetServerInfo(String url) {
        serverInfo = url;
        return 0;
    }

    public int SetAppInfo(String appId, String appKey, String openId) {
        this.appId = appId;
        this.appKey = appKey;
        this.openId = openId;
        return 0;
    }

    public int Init() {
        return 0;
    }

    public int SetMode(int mode) {
        this.mode = mode;
        return 0;
    }

    public int SetNotify(IGCloudVoiceNotify notify) {
        this.notify = notify;
        return 0;
    }

    /** Delivers the queued callbacks on the calling thread. */
    public int Poll() {
        List<Runnable> due;
        synchronized (pending) {
            due = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable r : due) r.run();
        return 0;
    }

    private void queue(Runnable r) {
        synchronized (pending) {
            pending.add(r);
        }
    }

    /**
     * msTimeout is unused here, and the join is always reported as code 1 on the next Poll, while
     * the real engine can report a failure or timeout code.
     */
    public synchronized int JoinTeamRoom(final String roomName, int msTimeout) {
        room = roomName;
        queue(() -> {
            if (notify != null) notify.OnJoinRoom(1, roomName, memberId);
        });
        return 0;
    }

    public synchronized int QuitRoom(final String roomName, int msTimeout) {
        if (roomName.equals(room)) room = null;
        queue(() -> {
            if (notify != null) notify.OnQuitRoom(1, roomName);
        });
        return 0;
    }

    public synchronized int OpenMic() {
        micOpen = true;
        return 0;
    }

    public synchronized int CloseMic() {
        micOpen = false;
        return 0;
    }

    public synchronized int OpenSpeaker() {
        speakerOpen = true;
        return 0;
    }

    public synchronized int CloseSpeaker() {
        speakerOpen = false;
        return 0;
    }
}
