/*
 * Process-wide singleton around the GCloud voice engine. init sets the engine up once and starts a
 * daemon timer that calls Poll every 500 ms; joinRoom, leaveRoom and release drive team-room
 * membership. The mic and speaker flags are kept even outside a room and are applied to the engine
 * only while inRoom is true, which a successful join for the current room sets. OnJoinRoom is
 * posted to the main looper, so onRoomJoinResult updates state on the main thread, and each state
 * change is published through VoiceBroadcaster. init must run before joinRoom, because joinRoom
 * calls the engine that startEngine assigns.
 */
package com.brivanix.game.im;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.brivanix.game.MyApplication;
import com.brivanix.game.data.user.UserInfo;
import com.tencent.apollo.ApolloVoiceDeviceMgr;
import com.tencent.gcloud.voice.GCloudVoiceEngine;
import com.tencent.gcloud.voice.IGCloudVoiceNotify;

import java.util.Timer;
import java.util.TimerTask;

public class VoiceManager {

    public final String tag = "GCloudVoice";

    /**
     * Set by init and startEngine and cleared by release; it decides whether release uninitializes
     * the device and whether init repeats the context init.
     */
    private boolean initialized;
    /**
     * Assigned only once, in startEngine, and never cleared.
     */
    private GCloudVoiceEngine engine;

    private String roomId;
    /**
     * True only between a successful join result for the current room and the next leave, failure
     * or room change; it gates every direct mic and speaker call on the engine.
     */
    private boolean inRoom;
    private Timer pollTimer;
    /**
     * Desired states that default to on; leaveRoom leaves them untouched, so the next successful
     * join restores them.
     */
    private boolean micOpen = true;
    private boolean speakerOpen = true;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private static VoiceManager instance;

    private VoiceManager() {
        GCloudVoiceEngine.getInstance().EnableLog(false);
    }

    /**
     * Synchronized lazy creation returns a single instance to all callers.
     */
    public static synchronized VoiceManager getInstance() {
        if(instance == null) {
            instance = new VoiceManager();
        }
        return instance;
    }

    @MainThread
    public void init() {
        if(!initialized) {
            initialized = true;
            GCloudVoiceEngine.getInstance().init(MyApplication.getAppContext(), null);
        }
        // Runs on every call; the null checks inside make repeat calls only restart polling if
        // release stopped it.
        startEngine();
    }

    @MainThread
    public void release() {
        // The room is left before the device is uninitialized. The engine field stays set
        // afterwards, so a later init skips engine setup and only restarts polling.
        leaveRoom();
        if(initialized) {
            ApolloVoiceDeviceMgr.ApolloVoiceDeviceUninit();
            initialized = false;
        }
        // Nulling the timer after cancelling it lets the next startEngine schedule a fresh one.
        if(pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
            pollTimer = null;
        }
    }


    public void leaveRoom() {
        // not initialized
        if(engine == null)
            return;
        // The engine is muted directly while micOpen and speakerOpen stay as they were, so a later
        // join restores the user's choice.
        engine.CloseMic();
        engine.CloseSpeaker();
        // With no current room, nothing is quit and no status is broadcast.
        if(roomId != null) {
            engine.QuitRoom(roomId, 10000);
            roomId = null;
            VoiceBroadcaster.broadcastStatus();
        }
        inRoom = false;
    }

    private void startEngine() {
        // Configuration, Init, mode and notify registration happen only on the first call; later
        // calls reuse the same engine.
        if(engine == null) {
            initialized = true;
            engine = GCloudVoiceEngine.getInstance();
            engine.SetServerInfo("udp://hk.voice.gcloudcs.com:10013");
            engine.SetAppInfo("YOUR_GCLOUD_APP_ID", "YOUR_GCLOUD_APP_KEY", UserInfo.MINE.userId);
            engine.Init();
            engine.SetMode(0);

            engine.SetNotify(new VoiceEngineNotify());
        }

        if(pollTimer == null) {
            final TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    engine.Poll();
                }
            };
            // A daemon timer does not keep the process alive; its first Poll runs after 500 ms and
            // then every 500 ms.
            pollTimer = new Timer(true);
            pollTimer.schedule(task, 500, 500);
        }
    }

    @MainThread
    public void joinRoom(String room) {
        // same room
        if(TextUtils.equals(room, this.roomId))
            return;

        // The previous room is quit before joining the new one. The status broadcast already shows
        // the new roomId while inRoom stays false until the join result arrives.
        if(this.roomId != null) {
            engine.QuitRoom(roomId, 10000);
        }

        this.roomId = room;
        this.inRoom = false;
        VoiceBroadcaster.broadcastStatus();

        // Asynchronous: the outcome comes back through OnJoinRoom and then onRoomJoinResult.
        engine.JoinTeamRoom(room, 10000);
    }

    /**
     * Putting the larger id first gives both peers the same name: "7" and "12" in either order
     * give "talk_12_7". Ids that are not integers throw NumberFormatException.
     */
    public static String buildRoomName(String peerId1, String peerId2) {
        int id1 = Integer.valueOf(peerId1);
        int id2 = Integer.valueOf(peerId2);
        return "talk_" + Math.max(id1, id2) + "_" + Math.min(id1, id2);
    }

    @MainThread
    public void openMic() {
        // The flag and the broadcast change even outside a room; the engine is touched only when
        // inRoom is true, otherwise the flag is applied on the next successful join.
        micOpen = true;
        VoiceBroadcaster.broadcastStatus();
        if(inRoom)
            engine.OpenMic();
    }

    @MainThread
    public void closeMic() {
        micOpen = false;
        VoiceBroadcaster.broadcastStatus();
        if(inRoom)
            engine.CloseMic();
    }

    @MainThread
    public void openSpeaker() {
        speakerOpen = true;
        VoiceBroadcaster.broadcastStatus();
        if(inRoom)
            engine.OpenSpeaker();
    }

    @MainThread
    public void closeSpeaker() {
        speakerOpen = false;
        VoiceBroadcaster.broadcastStatus();
        if(inRoom)
            engine.CloseSpeaker();
    }

    public boolean isMicOpen() {
        return this.micOpen;
    }

    public boolean isSpeakerOpen() {
        return this.speakerOpen;
    }

    public String getRoomId() {
        return this.roomId;
    }

    private void onRoomJoinResult(boolean result, String room) {
        // A result for a room that is no longer current changes nothing here, but it is still
        // broadcast under that room's name.
        if(result) {
            // apply the mic and speaker state only for the current room
            if(TextUtils.equals(room, this.roomId)) {
                // On success the stored flags are replayed onto the engine, so toggles made during
                // the join take effect.
                inRoom = true;
                if(speakerOpen)
                    engine.OpenSpeaker();
                else
                    engine.CloseSpeaker();

                if(micOpen)
                    engine.OpenMic();
                else
                    engine.CloseMic();
            }
        } else if (TextUtils.equals(room, this.roomId)) {
            // a failure clears only the current room
            inRoom = false;
            this.roomId = null;
        }

        VoiceBroadcaster.broadcastJoinResult(result, room);
    }


    class VoiceEngineNotify implements IGCloudVoiceNotify {

        @Override
        public void OnJoinRoom(final int code, final String room, int memberId) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Only code 1 counts as a successful join; every other code is treated as
                    // failure.
                    onRoomJoinResult(code == 1, room);
                }
            });
        }

        @Override
        public void OnStatusUpdate(int status, String room, int memberId) {
        }

        @Override
        public void OnQuitRoom(int code, String room) {
        }

        @Override
        public void OnMemberVoice(int[] members, int count) {
        }

        @Override
        public void OnUploadFile(int code, String filePath, String fileId) {
        }

        @Override
        public void OnApplyMessageKey(int code) {
        }

        @Override
        public void OnDownloadFile(int code, String filePath, String fileId) {
        }

        @Override
        public void OnPlayRecordedFile(int code, String filePath) {
        }

        @Override
        public void OnSpeechToText(int code, String fileId, String result) {
        }

        @Override
        public void OnStreamSpeechToText(int code, int error, String result) {
        }

        @Override
        public void OnRecording(char[] data, int length) {
        }
    }

    public static boolean hasRecordPermission(Activity context) {
        // Below API 23, permissions are granted at install, so recording is reported as allowed.
        if(Build.VERSION.SDK_INT < 23)
            return true;
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestRecordPermission(Activity context){
        // Below API 23 nothing is requested; otherwise the answer reaches the activity's
        // permission callback with request code 9999.
        if(Build.VERSION.SDK_INT >= 23) {
            ActivityCompat.requestPermissions(context,
                    new String[]{Manifest.permission.RECORD_AUDIO}, 9999);
        }
    }
}
