/*
 * Connects VoiceManager to other components in the app. Two broadcasts, limited to the app's own
 * package, publish the current mic, speaker and room state and the outcome of a room join. The
 * keys "room", "micOpen", "speakOpen" and "result" must match what VoiceStatusReceiver reads.
 * handleClientMessage turns Message codes 0 to 4 into VoiceManager calls.
 */
package com.brivanix.game.im;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.brivanix.game.MyApplication;

public class VoiceBroadcaster {

    public static void broadcastStatus() {
        Intent intent = new Intent("voice_manager_status_changed");
        intent.putExtra("micOpen", VoiceManager.getInstance().isMicOpen());
        intent.putExtra("speakOpen", VoiceManager.getInstance().isSpeakerOpen());
        intent.putExtra("room", VoiceManager.getInstance().getRoomId());
        // setPackage keeps delivery inside the app's own package.
        intent.setPackage(MyApplication.getAppContext().getPackageName());
        MyApplication.getAppContext().sendBroadcast(intent);
    }

    /**
     * The room is passed in rather than read from VoiceManager, because a join result can belong
     * to a room that is no longer current.
     */
    public static void broadcastJoinResult(boolean result, String room) {
        Intent intent = new Intent("voice_manager_join_result");
        intent.putExtra("result", result);
        intent.putExtra("room", room);
        intent.setPackage(MyApplication.getAppContext().getPackageName());
        MyApplication.getAppContext().sendBroadcast(intent);
    }

    public static void handleClientMessage(Message msg) {
        // Code 0 replies with the current state and then calls init; 1 joins the room in the
        // bundle; 2 and 3 switch mic and speaker by arg1; 4 calls release. Other codes are
        // ignored.
        if(msg.what == 0) {
            Bundle data = new Bundle();
            data.putString("room", VoiceManager.getInstance().getRoomId());
            data.putBoolean("micOpen", VoiceManager.getInstance().isMicOpen());
            data.putBoolean("speakOpen", VoiceManager.getInstance().isSpeakerOpen());

            // The reply reuses code 0 and the broadcast keys, which
            // VoiceServiceClient.handleMessage reads back.
            Message message = Message.obtain();
            message.what = 0;
            message.setData(data);
            try {
                // The reply goes out before init, so it shows state from before the engine start.
                // A failed reply does not stop init.
                msg.replyTo.send(message);
            } catch (Exception e) {
            }
            VoiceManager.getInstance().init();
        } else if(msg.what == 1) {
            Bundle data = msg.getData();
            // A message with no bundle is ignored; a bundle without "room" passes null to
            // joinRoom.
            if(data != null) {
                String room = data.getString("room");
                VoiceManager.getInstance().joinRoom(room);
            }
        } else if(msg.what == 2) {
            // Only arg1 == 1 opens; any other value closes. The same holds for the speaker below.
            if(msg.arg1 == 1)
                VoiceManager.getInstance().openMic();
            else
                VoiceManager.getInstance().closeMic();
        } else if(msg.what == 3) {
            if(msg.arg1 == 1)
                VoiceManager.getInstance().openSpeaker();
            else
                VoiceManager.getInstance().closeSpeaker();
        } else if(msg.what == 4) {
            VoiceManager.getInstance().release();
        }
    }
}
