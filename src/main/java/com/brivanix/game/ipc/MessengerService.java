/*
 * Bound service that hands clients a Messenger whose handler runs on the main thread. Messages
 * whose what is from 0 to 999 go to VoiceBroadcaster and all others are dropped. Every message is
 * reported as handled.
 */
package com.brivanix.game.ipc;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.Nullable;

import com.brivanix.game.im.VoiceBroadcaster;

public class MessengerService extends Service implements Handler.Callback {
    private Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this));

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what >= 0 && msg.what < 1000) {
            VoiceBroadcaster.handleClientMessage(msg);
        }
        return true;
    }
}
