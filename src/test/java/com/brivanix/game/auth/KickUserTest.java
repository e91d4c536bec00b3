/*
 * Robolectric tests of the forced-offline flow. A second chat login for the same account makes the
 * app start KickUserActivity, which turns the user into a guest. Its OK button opens LoginActivity
 * for a result, and that device login brings back the same user and chat session. Each test signs
 * in through TestSupport, drives the screens by clicking views and hands activity results back by
 * hand. It uses await for work that finishes off the main thread. A third test restores a saved
 * session that has no chat key and checks that a key is fetched and stored.
 */
package com.brivanix.game.auth;

import android.app.Application;
import android.content.Intent;

import com.brivanix.game.R;
import com.brivanix.game.TestSupport;
import com.brivanix.game.data.user.UserInfo;
import com.brivanix.game.im.ChatManager;
import com.google.gson.Gson;
import com.tencent.imsdk.TIMManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static com.brivanix.game.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: forced offline opens KickUserActivity, which logs out; logging in again restores chat. */
@RunWith(RobolectricTestRunner.class)
public class KickUserTest {
    /**
     * The Robolectric application, whose "pref_app" preferences hold the persisted user.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the user persisted as JSON under "user_info", as opposed to the in-memory
     * UserInfo.MINE; Gson returns null when nothing is stored.
     */
    private UserInfo saved() {
        return new Gson().fromJson(app.getSharedPreferences("pref_app", 0).getString("user_info", null), UserInfo.class);
    }

    /**
     * Compares from imid's side, so a chat SDK with no login user gives false instead of throwing.
     */
    private static boolean chatIs(String imid) {
        return imid.equals(TIMManager.getInstance().getLoginUser());
    }

    @Test
    public void loggedInElsewhereKicksOutAndLoginAgainRestoresChat() {
        UserInfo me = TestSupport.signIn();
        String uid = me.userId, imid = me.imid;
        // the same account logs in to chat on another device
        TestSupport.http("POST", "https://api.gameserver.example/im/login", "{\"id\":\"" + imid + "\",\"sig\":\"" + me.imsig + "\"}");
        // A one-element array lets the lambda keep the intent it found, since a lambda can only
        // capture effectively final locals.
        Intent[] kick = new Intent[1];
        await("kick screen", () -> (kick[0] = TestSupport.nextStarted()) != null);
        assertEquals(KickUserActivity.class.getName(), kick[0].getComponent().getClassName());
        // Android refuses to start an activity from a non-activity context without
        // FLAG_ACTIVITY_NEW_TASK, so the flag must be set.
        assertTrue("started from the application context", (kick[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // setup() runs create, start and resume; the asserts below show the logout has already
        // happened by then.
        KickUserActivity screen = Robolectric.buildActivity(KickUserActivity.class, kick[0]).setup().get();
        assertTrue(UserInfo.MINE.isGuest());
        assertTrue(saved().isGuest());
        assertFalse(chatIs(imid));

        screen.findViewById(R.id.ok).performClick();
        ShadowActivity.IntentForResult forLogin = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), forLogin.intent.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, forLogin.intent).setup().get();
        login.findViewById(R.id.skip).performClick();
        // LoginActivity finishes itself once the login succeeds, so isFinishing marks the end of
        // the asynchronous login.
        await("login", login::isFinishing);
        // "skip" is the device login, so the same device maps back to the same user id.
        assertEquals("the same account", uid, UserInfo.MINE.userId);
        await("chat logged in again", () -> chatIs(imid));
        // Separately built Robolectric activities don't pass results to each other, so the login's
        // result code is delivered to the kick screen by hand, and the kick screen then finishes.
        shadowOf(screen).receiveResult(forLogin.intent, shadowOf(login).getResultCode(), null);
        assertTrue(screen.isFinishing());

        // chat works again: a message from another user reaches the conversations
        String[] bob = TestSupport.otherUser();
        TestSupport.relayText(bob[1], uid, "Bob", "still there?");
        // The conversation is looked up by bob[0], not by the value passed to relayText.
        await("message", () -> ChatManager.conversations.stream().anyMatch(c -> c.getPeerId().equals(bob[0])));
    }

    /** The kick screen is recreated (reclaimed or rotated) while the login is open: the login made meanwhile stays. */
    @Test
    public void loginSurvivesTheKickScreenBeingRecreated() {
        UserInfo me = TestSupport.signIn();
        String uid = me.userId, imid = me.imid;
        // Built without the kick intent: the screen's own setup is what signs the user out here.
        ActivityController<KickUserActivity> kick = Robolectric.buildActivity(KickUserActivity.class).setup();
        assertTrue(UserInfo.MINE.isGuest());
        kick.get().findViewById(R.id.ok).performClick();
        ShadowActivity.IntentForResult forLogin = shadowOf(kick.get()).getNextStartedActivityForResult();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, forLogin.intent).setup().get();
        login.findViewById(R.id.skip).performClick();
        await("login", login::isFinishing);
        await("chat logged in again", () -> chatIs(imid));

        // recreate() destroys the activity and builds a new instance, as on rotation; the asserts
        // show the new instance does not log out again the user who signed in meanwhile.
        kick.recreate();
        assertFalse("still signed in", UserInfo.MINE.isGuest());
        assertFalse(saved().isGuest());
        shadowOf(kick.get()).receiveResult(forLogin.intent, shadowOf(login).getResultCode(), null);
        assertTrue(kick.get().isFinishing());
        assertEquals(uid, UserInfo.MINE.userId);
        assertTrue(chatIs(imid));
    }

    @Test
    public void restoredSessionWithoutChatKeyFetchesOne() {
        UserInfo me = TestSupport.signIn();
        String imid = me.imid;
        // Chat is logged out first, so chatIs below can only become true through the login that
        // restoreSession makes.
        ChatManager.logout();
        // a session saved before the user had a chat key, as the next start restores it
        me.imid = null;
        me.imsig = null;
        UserAuth.saveUser(app, me);
        // restoreSession reads back the keyless session saved just above, and the await shows it
        // logs chat in under the original imid.
        UserAuth.restoreSession(app);
        await("chat logged in with the fetched key", () -> chatIs(imid));
        assertEquals(imid, UserInfo.MINE.imid);
        assertEquals(imid, saved().imid);
        // The saved signature must equal the in-memory one, which shows the fetched key was
        // written back to preferences.
        assertEquals(UserInfo.MINE.imsig, saved().imsig);
    }
}
