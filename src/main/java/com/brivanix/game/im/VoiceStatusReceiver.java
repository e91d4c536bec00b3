/*
 * Wraps a BroadcastReceiver for the two voice actions sent by VoiceBroadcaster and passes their
 * extras to two abstract methods. register and unregister use the application context, so a
 * subclass pairs the two calls, as VoiceServiceClient does in bind and unbind.
 */
package com.brivanix.game.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.brivanix.game.MyApplication;

public abstract class VoiceStatusReceiver {

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(TextUtils.equals(action, "voice_manager_status_changed")) {
                // Missing boolean extras read as false; a missing room gives null.
                onStatusChanged(intent.getStringExtra("room")
                        , intent.getBooleanExtra("micOpen", false)
                        , intent.getBooleanExtra("speakOpen", false));
            } else if(TextUtils.equals(action, "voice_manager_join_result")) {
                onJoinResult(intent.getStringExtra("room"), intent.getBooleanExtra("result", false));
            }
        }
    };

    public void register() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("voice_manager_status_changed");
        filter.addAction("voice_manager_join_result");
        Context context = MyApplication.getAppContext();
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps
        // are not delivered.
        if(Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public void unregister() {
        try {
            // The exception is swallowed, so unregistering a receiver that was never registered,
            // or unregistering it twice, does nothing.
            MyApplication.getAppContext().unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    public abstract void onStatusChanged(String room, boolean mic, boolean speaker);
    public abstract void onJoinResult(String room, boolean result);
}
