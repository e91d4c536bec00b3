/*
 * Robolectric tests of LoginActivity. They cover the "skip" device login started from the splash
 * screen, a platform login fed from account values in "sharesdk_accounts", error toasts followed
 * by a retry, and the EULA link. Results are checked on two sides: on the server by calling its
 * REST API directly through http, and in the app through UserInfo.MINE and the user saved in
 * "pref_app". Some tests set a fixed default locale, and restoreLocale resets it after every test,
 * because Locale.setDefault affects the whole process. tracked reads EventFlow's private queue and
 * stored flow by reflection to see which analytics events were recorded.
 */
package com.brivanix.game.auth;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import com.brivanix.game.R;
import com.brivanix.game.TestSupport;
import com.brivanix.game.backend.EventFlow;
import com.brivanix.game.data.user.UserInfo;
import com.brivanix.game.main.MainActivity;
import com.brivanix.game.main.SplashActivity;
import com.brivanix.game.main.StartTest;
import com.brivanix.game.ui.WebViewActivity;
import com.brivanix.game.util.DeviceIdUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import static com.brivanix.game.TestSupport.await;
import static com.brivanix.game.TestSupport.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: device login ("skip") and a platform login reach Main with the server's user saved; errors; EULA. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Base URL of the server whose API the tests query directly.
     */
    private static final String API = "https://api.gameserver.example";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so this holds the default locale as it was before
     * the current test.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private UserInfo saved() {
        return new Gson().fromJson(app.getSharedPreferences("pref_app", 0).getString("user_info", null), UserInfo.class);
    }

    /**
     * Fetches the server's stored profile for uid; the tests read its "nick" and "gd" fields.
     */
    private static JsonObject serverProfile(String uid) {
        return JsonParser.parseString(http("GET", API + "/v1/game/users/profile?uid=" + uid, null)).getAsJsonObject();
    }

    @Test
    public void skipLogsInByDeviceAndSplashOpensMain() {
        // An empty UserInfo replaces any user left by an earlier test, so the splash screen goes
        // to the login screen.
        UserInfo.updateMine(new UserInfo());
        // Grants the permissions up front so the splash screen goes on without asking for them.
        shadowOf(app).grantPermissions(StartTest.PERMISSIONS);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs the main looper's tasks due within 1.6 s of virtual time, which includes the splash
        // screen starting the login screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        ShadowActivity.IntentForResult forLogin = shadowOf(splash).getNextStartedActivityForResult();
        // The same intent is also the next one TestSupport saw started, so the splash screen
        // started the login exactly once before this point.
        assertEquals(forLogin.intent, TestSupport.nextStarted());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, forLogin.intent).setup().get();
        login.findViewById(R.id.skip).performClick();
        await("login", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // the server's user for this device is the current one, saved for the next start
        String uid = JsonParser.parseString(http("POST", API + "/v1/game/users",
                "{\"type\":6,\"code\":\"" + DeviceIdUtil.getDeviceId(app) + "\"}")).getAsJsonObject().get("uid").getAsString();
        assertEquals(uid, UserInfo.MINE.userId);
        UserInfo saved = saved();
        assertEquals(uid, saved.userId);
        assertEquals(UserInfo.TYPE_IMEI, saved.type);
        assertEquals(UserInfo.MINE.cookie, saved.cookie);
        // a first login names the user by its id, and the server gets that profile
        assertEquals(uid, saved.profile.nickname);
        // The profile upload runs in the background, so the check polls until the server's profile
        // has a "nick".
        await("profile uploaded", () -> serverProfile(uid).has("nick"));
        assertEquals(uid, serverProfile(uid).get("nick").getAsString());

        // The login's result is delivered to the splash screen by hand; the splash screen then
        // finishes and starts MainActivity.
        shadowOf(splash).receiveResult(forLogin.intent, Activity.RESULT_OK, null);
        assertTrue(splash.isFinishing());
        assertEquals(MainActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
    }

    @Test
    public void facebookLoginTakesThePlatformProfile() throws Exception {
        // A fixed locale makes the run independent of the machine's default.
        Locale.setDefault(Locale.US);
        UserInfo.updateMine(new UserInfo());
        // Reset so that the later assert proves this login itself set up the share SDK.
        UserAuth.sdkInitialized = false;
        // the platform's own account on this device: a man
        String openId = "fb" + UUID.randomUUID();
        // commit() writes synchronously, so the account values are stored before the login reads
        // them.
        app.getSharedPreferences("sharesdk_accounts", 0).edit().putString("Facebook.id", openId)
                .putString("Facebook.nickname", "Ann Fb").putString("Facebook.gender", "m").commit();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.platform_facebook).performClick();
        await("login", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(login.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
        assertTrue("the share SDK is set up once", UserAuth.sdkInitialized);

        UserInfo saved = saved();
        assertEquals(UserInfo.MINE.userId, saved.userId);
        assertEquals(UserInfo.TYPE_FACEBOOK, saved.type);
        assertEquals(openId, saved.code);
        assertEquals("Ann Fb", UserInfo.MINE.profile.nickname);
        assertEquals("male is 0 everywhere in the app", 0, UserInfo.MINE.profile.gender);
        String uid = saved.userId;
        await("profile uploaded", () -> serverProfile(uid).has("nick"));
        assertEquals("Ann Fb", serverProfile(uid).get("nick").getAsString());
        assertEquals(0, serverProfile(uid).get("gd").getAsInt());
        // The flow keeps each event's JSON as an escaped string, so the search is for the text
        // {\"type\":\"facebook\"} with backslashes in it.
        await("login tracked as facebook", () -> tracked().contains("{\\\"type\\\":\\\"facebook\\\"}"));
    }

    @Test
    public void networkErrorShowsItsToastAndRetryWorks() {
        Locale.setDefault(Locale.US);
        UserInfo.updateMine(new UserInfo());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // let the start's own calls end first (a user left signed in by an earlier test loads its friends)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A real sleep as well, because background threads don't follow the looper's virtual
        // clock.
        sleep(500);
        // The server answers 503 to the next single request on /v1/game/users; count=1 lets a
        // later attempt go through.
        TestSupport.admin("fail?path=/v1/game/users&status=503&count=1", null);
        login.findViewById(R.id.skip).performClick();
        // The device login shows prompt_network_error, while the platform login below shows a
        // different string, login_network_error.
        await("device login error", () -> login.getString(R.string.prompt_network_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertTrue(UserInfo.MINE.isGuest());

        // Armed again because the first failure used up the single count.
        TestSupport.admin("fail?path=/v1/game/users&status=503&count=1", null);
        login.findViewById(R.id.platform_facebook).performClick();
        await("platform login error", () -> login.getString(R.string.login_network_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());

        // No failure is armed now, so this retry reaches the server and finishes the login.
        login.findViewById(R.id.skip).performClick();
        await("login", login::isFinishing);
        assertFalse(UserInfo.MINE.isGuest());
    }

    @Test
    public void eulaLinkOpensWebView() {
        // The expected URL comes from the same resources under the same locale, so it matches
        // whichever eula_link variant the locale selects.
        Locale.setDefault(Locale.CHINA);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.eula).performClick();
        Intent web = TestSupport.nextStarted();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        WebView view = page.findViewById(R.id.web_view);
        assertEquals(login.getString(R.string.eula_link), shadowOf(view).getLastLoadedUrl());
    }

    /**
     * Turns an interrupt into an AssertionError, so the test fails instead of carrying on early.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The tracked events (EventFlow's queue, its stored flow and what reached the server), as JSON text. */
    private static String tracked() {
        try {
            StringBuilder b = new StringBuilder();
            // pendingEvents is static, hence get(null).
            Field f = EventFlow.class.getDeclaredField("pendingEvents");
            f.setAccessible(true);
            List<?> pending = (List<?>) f.get(null);
            // Locking the list only keeps out writers that lock the same object while the loop
            // iterates.
            synchronized (pending) {
                for (Object e : pending) {
                    // toJson is looked up on each element's own class and made accessible, since
                    // it is not public.
                    Method json = e.getClass().getDeclaredMethod("toJson");
                    json.setAccessible(true);
                    b.append(json.invoke(e));
                }
            }
            f = EventFlow.class.getDeclaredField("prefs");
            f.setAccessible(true);
            SharedPreferences prefs = (SharedPreferences) f.get(null);
            // prefs stays null until EventFlow has been set up, so that case adds nothing.
            b.append(prefs != null ? prefs.getString("flow", "") : "");
            // or already uploaded
            return b.append(http("GET", TestSupport.ADMIN + "events", null)).toString();
        } catch (ReflectiveOperationException e) {
            // Reflection failures, such as a renamed field, fail the test instead of returning
            // partial text.
            throw new AssertionError(e);
        }
    }
}
