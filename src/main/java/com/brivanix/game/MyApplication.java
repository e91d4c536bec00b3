/*
 * Handles application setup and activity bookkeeping. onCreate loads native libraries, restores
 * the session and creates an event subscriber for incoming IM messages. Lifecycle callbacks keep a
 * list of live activities, static created and resumed counts, and the activity now in the
 * foreground. That foreground state decides how a received message is shown: nothing in a chat
 * screen, a vibration in another screen, and a system notification when no activity is resumed.
 * onExit finishes every tracked activity.
 */
package com.brivanix.game;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.brivanix.game.archive.GameArchive;
import com.brivanix.game.auth.UserAuth;
import com.brivanix.game.base.ExitListener;
import com.brivanix.game.chat.ChatActivity;
import com.brivanix.game.chat.ProfileCache;
import com.brivanix.game.data.IEventInfo;
import com.brivanix.game.data.user.UserInfo;
import com.brivanix.game.event.Event;
import com.brivanix.game.event.EventSubscriber;
import com.brivanix.game.im.IMMessage;
import com.brivanix.game.im.data.IMBaseItem;
import com.brivanix.game.im.data.IMGameItem;
import com.brivanix.game.im.data.IMImageItem;
import com.brivanix.game.im.data.IMTextItem;
import com.brivanix.game.image.ImageLoader;
import com.brivanix.game.util.ChannelHelper;
import com.brivanix.game.util.DateUtils;
import com.brivanix.game.nat.GameLib;

import java.util.ArrayList;

public class MyApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks, ExitListener {
    /**
     * Set on resume and cleared on any pause; null means no activity is in the foreground.
     */
    private Activity resumedActivity;
    /**
     * Holds activities in creation order, oldest first; onExit drains the list from index 0.
     */
    private final ArrayList<Activity> activityStack = new ArrayList<>();

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so getAppContext has a value for everything that runs afterwards.
        appContext = getApplicationContext();
        GameLib.init(this);
        GameLib.loadLib();
        GameArchive.loadNativeLib();

        // Session restore, the picker loader, lifecycle tracking and the IM subscriber are set up
        // on every start, with or without a network.
        UserAuth.restoreSession(this);

        ImageLoader.installPickerLoader();

        registerActivityLifecycleCallbacks(this);

        // The subscriber is not kept in a field. onNext casts every value to Event, and only
        // MESSAGE_RECV events are acted on, with obj cast to IMMessage.
        new EventSubscriber() {
            @Override
            public void onNext(Object o) {
                handleEvent((Event) o);
            }

            public void handleEvent(Event event) {
                if (event.what == IEventInfo.MESSAGE_RECV) {
                    onImMessage((IMMessage) event.obj);
                }
            }
        };

        com.b.a.b.a(new com.b.a.b.b_2(appContext, "YOUR_APP_KEY", ChannelHelper.getChannel(appContext)));
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Static count raised in onActivityCreated and lowered in onActivityDestroyed; for example,
     * two activities created and one destroyed leaves 1.
     */
    private static int createdActivityCount;

    static void incrementCreatedCount() {
        createdActivityCount++;
    }

    static void decrementCreatedCount() {
        createdActivityCount--;
    }

    public static int getCreatedCount() {
        return createdActivityCount;
    }

    /**
     * Raised on each resume and lowered on each pause, so it counts the activities that sit
     * between those two callbacks.
     */
    private static int resumedActivityCount;

    static void incrementResumedCount() {
        resumedActivityCount++;
    }

    static void decrementResumedCount() {
        resumedActivityCount--;
    }

    public static int getResumedCount() {
        return resumedActivityCount;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        incrementCreatedCount();
        activityStack.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        incrementResumedCount();
        resumedActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        decrementResumedCount();
        // Cleared whichever activity pauses, so between one pause and the next resume a message
        // takes the notification path.
        resumedActivity = null;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        decrementCreatedCount();
        // Removes the first matching entry; if onExit has already removed it, this finds nothing
        // and leaves the list unchanged.
        activityStack.remove(activity);
    }

    @Override
    public void onExit() {
        while (activityStack.size() > 0) {
            // Removing before finish shrinks the list on each pass, so the loop ends; the later
            // destroyed callback then only lowers the created count.
            Activity activity = activityStack.remove(0);
            activity.finish();
        }
    }

    private void onImMessage(IMMessage msg) {
        // Messages not flagged for receive-and-notify are ignored entirely.
        if (!msg.isReceiveAndNotify()) {
            return;
        }

        if (resumedActivity != null) {
            if (!(resumedActivity instanceof ChatActivity)) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // Below API 26 the long-based vibrate is used; from API 26 a one-shot
                // VibrationEffect of the same 500 ms at default amplitude is used.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    vibrator.vibrate(500);
                } else {
                    vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                }
            }
        } else {
            showMessageNotification(this, msg);
        }
    }

    public static void showMessageNotification(Context context, IMMessage msg) {
        // Only the first item shapes the text; a message with no items shows nothing, and an
        // unrecognised item type gives empty text.
        if (msg.getItemCount() > 0) {
            try {
                IMBaseItem item = msg.getItem(0);
                String message = "";
                if (item instanceof IMTextItem) {
                    message = ((IMTextItem) item).text;
                } else if (item instanceof IMGameItem) {
                    message = context.getString(R.string.game);
                } else if (item instanceof IMImageItem) {
                    message = context.getString(R.string.image);
                }

                String nickname = msg.getNickname();
                String sender = UserInfo.getUserId(msg.getSender());

                // A numeric sender id becomes the notification id, so "1024" gives 1024; anything
                // that fails to parse keeps 0, so those senders share one slot.
                int id = 0;
                try {
                    id = Integer.parseInt(sender);
                } catch (Exception e) {

                }

                // The slot id is also the request code, so each sender keeps its own chat intent.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, id,
                        (new Intent(context, ChatActivity.class)).putExtra("profile", ProfileCache.getProfile(sender)), PendingIntent.FLAG_UPDATE_CURRENT);

                RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.message_notification);
                contentView.setTextViewText(R.id.nickname, nickname);
                contentView.setTextViewText(R.id.message, message);
                contentView.setTextViewText(R.id.time, DateUtils.formatTime(msg.getTimestamp()));

                // The sender string is passed as the channel id. Posting with the same id replaces
                // that sender's earlier notification, and any exception along the way drops the
                // notification silently.
                Notification noti = new NotificationCompat.Builder(context, sender)
                        .setContentIntent(pendingIntent)
                        .setContentTitle(nickname).setContentText(message).setTicker(message)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setCustomContentView(contentView)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .build();

                ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).notify(id, noti);
            } catch (Exception e) {
            }
        }
    }
}
