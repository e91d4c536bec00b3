/*
 * Checks how an incoming message alerts the signed-in user: with no activity shown, each sender
 * gets a separate notification whose content intent opens ChatActivity for that sender; with
 * MainActivity up, the device vibrates. notifications is the shadow of the system
 * NotificationManager, and profileIn reads the UserProfile serialized into a notification's saved
 * pending intent. The background test delays profile lookups, so the chat opens from the profile
 * the notification carries and fills in the name later.
 */
package com.brivanix.game.chat;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.TextView;

import com.brivanix.game.R;
import com.brivanix.game.TestSupport;
import com.brivanix.game.data.user.UserInfo;
import com.brivanix.game.data.user.UserProfile;
import com.brivanix.game.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import static com.brivanix.game.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: an incoming message alerts by notification in the background and by vibration in the foreground. */
@RunWith(RobolectricTestRunner.class)
public class MessageAlertTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadow records posted notifications, so the test can count them and fetch them
     * by id.
     */
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    private static UserProfile profileIn(Notification n) throws Exception {
        // getSavedIntent exposes the Intent wrapped by the PendingIntent, and its "profile" extra
        // is what the chat opens with.
        return (UserProfile) shadowOf(n.contentIntent).getSavedIntent().getSerializableExtra("profile");
    }

    @Test
    public void inTheBackgroundEachSendersNotificationOpensThatSendersChat() throws Exception {
        UserInfo me = TestSupport.signIn();
        Peer ann = new Peer("Ann", 1);
        Peer bob = new Peer("Bob", 0);
        // Their profiles come late, so Bob's chat opens with the placeholder the notification holds.
        TestSupport.admin("delay?path=/v1/game/users/profile&ms=3000&count=2", null);
        ann.send(me.userId, false, Peer.text("from Ann"));
        await("Ann's notification", () -> notifications.size() == 1);
        bob.send(me.userId, false, Peer.text("from Bob"));
        // Waiting for each notification in turn means a count of 2 is two distinct notifications,
        // not Bob's replacing Ann's.
        await("Bob's notification", () -> notifications.size() == 2);

        // Notifications are looked up by the sender's numeric uid parsed to an int, one id per
        // sender.
        Notification forAnn = notifications.getNotification(Integer.parseInt(ann.uid));
        Notification forBob = notifications.getNotification(Integer.parseInt(bob.uid));
        assertNotNull(forAnn);
        assertEquals("from Bob", forBob.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(ann.uid, profileIn(forAnn).userId);
        assertEquals(bob.uid, profileIn(forBob).userId);

        // Sending the content intent acts as the user's tap, and the activity it starts is then
        // read back.
        forBob.contentIntent.send();
        Intent open = TestSupport.nextStarted();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, open).setup();
        TextView title = chat.get().findViewById(R.id.peer_nickname);
        // The profile from the notification carries no nickname yet, so the title stays empty
        // until the delayed profile arrives.
        assertEquals("no name before the profile arrives", "", title.getText().toString());
        await("Bob's name once his profile arrives", () -> "Bob".equals(title.getText().toString()));
        chat.pause().stop().destroy();
    }

    /*
     * Notifications and vibrations are static in Robolectric: the Applications of earlier tests in this JVM
     * (still subscribed to the bus) alert too, each by its own state. So a missing alert cannot be asserted.
     */
    @Test
    public void inTheForegroundItVibrates() {
        UserInfo me = TestSupport.signIn();
        Peer cat = new Peer("Cat", 1);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        cat.send(me.userId, false, Peer.text("hey"));
        // Polls until the message has been handled and the shadow Vibrator reports a 500 ms
        // vibration.
        await("vibration", () -> shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds() == 500);
        main.pause().stop().destroy();
    }
}
