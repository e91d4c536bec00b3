/*
 * Client side of the voice feature: binds to MessengerService, sends Message codes for join, mic
 * and leave, and keeps a local copy of room, mic and speaker state. That copy is refreshed from
 * three sources: the code 0 reply after connecting, status broadcasts and join-result broadcasts,
 * each reported through VoiceCallback. Commands are dropped until onServiceConnected sets bound,
 * so bind must come first. The unbinding flag stops a connection that arrives late from reviving
 * the client.
 */
package com.brivanix.game.im;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.brivanix.game.ipc.MessengerService;

public class VoiceServiceClient implements Handler.Callback {
    private boolean bound;
    private boolean unbinding;

    /**
     * Local copies; a sync reply or a status broadcast can overwrite them at any time.
     */
    private boolean micOpen = true;
    private boolean speakerOpen = true;
    private Messenger serviceMessenger;
    private Messenger replyMessenger;

    private String roomName;
    /**
     * The room the voice side last reported, or roomName set early by joinRoom; isInRoom compares
     * it with roomName.
     */
    private String connectedRoom;

    private VoiceCallback callback;

    public VoiceServiceClient(VoiceCallback callback, String peerId1, String peerId2) {
        this.callback = callback;
        // Replies are handled on the main looper by handleMessage below.
        replyMessenger = new Messenger(new Handler(Looper.getMainLooper(), this));
        roomName = VoiceManager.buildRoomName(peerId1, peerId2);
    }

    public void bind(Context context) {
        unbinding = false;
        // Binding is asynchronous, but the receiver is registered at once, so broadcasts can
        // arrive before the service connects.
        context.bindService(new Intent(context, MessengerService.class), connection, Context.BIND_AUTO_CREATE);
        statusReceiver.register();
    }

    public void unbind(Context context) {
        // unbinding is set before unbindService, so a connection callback arriving afterwards is
        // ignored.
        unbinding = true;
        bound = false;
        context.unbindService(connection);
        statusReceiver.unregister();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only the code 0 state reply is read; other codes are still consumed by returning true.
        if(msg.what == 0) {
            Bundle data = msg.getData();
            connectedRoom = data.getString("room");
            micOpen = data.getBoolean("micOpen");
            speakerOpen = data.getBoolean("speakOpen");
            callback.onStateSynced();
        }
        return true;
    }

    private VoiceStatusReceiver statusReceiver = new VoiceStatusReceiver() {
        @Override
        public void onStatusChanged(String room, boolean mic, boolean speaker) {
            // Status broadcasts are applied whatever room they name, unlike join results.
            connectedRoom = room;
            micOpen = mic;
            speakerOpen = speaker;
            callback.onStatusChanged();
        }

        @Override
        public void onJoinResult(String room, boolean result) {
            // Join results for other rooms are ignored.
            if(TextUtils.equals(room, roomName)) {
                if(result)
                    connectedRoom = room;
                else
                    connectedRoom = null;

                callback.onInRoomChanged(result);
            }
        }
    };

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if(!unbinding) {
                serviceMessenger = new Messenger(service);
                bound = true;

                Bundle data = new Bundle();
                Message msg = Message.obtain();
                msg.what = 0;
                msg.setData(data);
                // replyTo lets the other side answer; code 0 is the one handleClientMessage
                // answers with a state reply before calling init.
                msg.replyTo = replyMessenger;
                send(msg);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Commands are dropped from here until the service connects again.
            serviceMessenger = null;
            bound = false;
        }
    };

    /**
     * A RemoteException is swallowed, so a failed send leaves the local flags already changed.
     */
    public void send(Message msg) {
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
        }
    }

    public void openMic() {
        if(!bound)
            return;

        micOpen = true;
        Message msg = Message.obtain();
        msg.what = 2;
        msg.arg1 = (micOpen == true ? 1 : 0);
        send(msg);
    }

    public void joinRoom() {
        if(!bound)
            return;

        // Set early, so isInRoom is true before the result arrives; a failed join result sets it
        // back to null.
        connectedRoom = roomName;

        Bundle data = new Bundle();
        data.putString("room", roomName);
        Message msg = Message.obtain();
        msg.what = 1;
        msg.setData(data);
        send(msg);
    }

    public void closeMic() {
        if(!bound)
            return;

        micOpen = false;
        Message msg = Message.obtain();
        msg.what = 2;
        msg.arg1 = (micOpen == true ? 1 : 0);
        send(msg);
    }

    public boolean isMicOpen() {
        return this.micOpen;
    }

    public boolean isInRoom() {
        if(connectedRoom == null)
            return false;
        return TextUtils.equals(roomName, connectedRoom);
    }

    public void leaveRoom() {
        if(!bound)
            return;

        Message msg = Message.obtain();
        // Code 4 is the one handleClientMessage maps to VoiceManager.release, which also stops
        // polling and uninitializes the device, not only the room.
        msg.what = 4;
        send(msg);
    }

    /**
     * Sync replies arrive through a main-looper handler, and broadcasts through a receiver
     * registered without a handler, so all three callbacks run on the main thread.
     */
    public interface VoiceCallback {
        void onStatusChanged();
        void onInRoomChanged(boolean inRoom);
        void onStateSynced();
    }
}
