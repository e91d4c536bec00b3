/*
 * Follows the app's start: the launcher starts StartupActivity, which finishes and starts
 * SplashActivity, which waits and then opens login for a guest or the main screen for a signed-in
 * user. freshProcess resets MyApplication's static activity count before each test and between the
 * two halves of the first, since that count decides whether a launch starts a splash. launch
 * grants PERMISSIONS before building the splash so it goes past its permission request. Other
 * tests cover an offline start, a refused permission and a permission request that ends with no
 * answer.
 */
package com.brivanix.game.main;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.brivanix.game.MyApplication;
import com.brivanix.game.TestSupport;
import com.brivanix.game.auth.LoginActivity;
import com.brivanix.game.data.user.UserInfo;
import com.brivanix.game.util.NetUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: launcher → Splash → Login (new user) or Main (signed in); a refused permission closes the splash. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The permissions the splash requests; OnlineParamsTest grants the same set so its splash can
     * go on.
     */
    public static final String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET};

    private final Application app = RuntimeEnvironment.getApplication();

    /** As in a new process: no activity created yet (the count is static and outlives earlier tests). */
    @Before
    public void freshProcess() {
        try {
            // The field is private and static, so reflection is the only way to reset it between
            // runs in one JVM.
            Field count = MyApplication.class.getDeclaredField("createdActivityCount");
            count.setAccessible(true);
            count.setInt(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Intent launcher(Application app) {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Launches the app as the launcher does and returns the splash it starts, its permissions granted. */
    private static SplashActivity launch(Application app) {
        Activity startup = Robolectric.buildActivity(StartupActivity.class, launcher(app)).setup().get();
        // StartupActivity only hands on to the splash and finishes at once.
        assertTrue(startup.isFinishing());
        Intent splash = TestSupport.nextStarted();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        shadowOf(app).grantPermissions(PERMISSIONS);
        return Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
    }

    @Test
    public void newUserGoesToLoginAndSignedInUserToMain() {
        // An empty UserInfo makes the user a guest, which sends the splash to login.
        UserInfo.updateMine(new UserInfo());
        SplashActivity splash = launch(app);
        // the launcher tapped again while the splash shows: no second splash
        Activity again = Robolectric.buildActivity(StartupActivity.class, launcher(app)).setup().get();
        assertTrue(again.isFinishing());
        assertNull("no second splash", TestSupport.nextStarted());
        // 1400 ms is short of the splash's 1.5 s wait, so nothing is started yet; the next 200 ms
        // takes it to 1600 and past it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull("the splash waits 1.5 s", TestSupport.nextStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ShadowActivity.IntentForResult login = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(login.intent, TestSupport.nextStarted());
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // Login is started for a result with request code 256, which the splash's result handling
        // answers to.
        assertEquals(256, login.requestCode);
        assertFalse(splash.isFinishing());
        // the user backs out of the login: still a guest, the splash closes without Main
        shadowOf(splash).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        // A cancelled login leaves a guest, so the splash finishes and starts nothing.
        assertTrue(splash.isFinishing());
        assertNull(TestSupport.nextStarted());

        TestSupport.signIn();
        // Without resetting the count, the earlier activities would make this launch look like a
        // second one and no splash would start.
        freshProcess();
        splash = launch(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        Intent main = TestSupport.nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /** The app as a device starts it with no network. */
    public static class OfflineStart extends MyApplication {
        @Override
        public void onCreate() {
            // The active network is removed before super.onCreate, so the app's own start code
            // already sees no network.
            shadowOf((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            super.onCreate();
        }
    }

    /** Started with no network, the app still keeps track of its screens, so leaving it finishes them. */
    @Test
    @Config(application = OfflineStart.class)
    public void startedOfflineLeavingTheAppFinishesItsScreens() {
        MyApplication offline = (MyApplication) RuntimeEnvironment.getApplication();
        assertFalse(NetUtils.isNetworkAvailable(offline));
        Activity startup = Robolectric.buildActivity(StartupActivity.class, launcher(offline)).setup().get();
        assertTrue(startup.isFinishing());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, TestSupport.nextStarted()).setup().get();
        // A second launch while the splash exists starts nothing, showing the app still counts its
        // screens offline.
        Robolectric.buildActivity(StartupActivity.class, launcher(offline)).setup();
        assertNull("no second splash", TestSupport.nextStarted());
        // onExit finishes the screens it tracks, the splash among them.
        offline.onExit();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void refusedOrInterruptedPermissionClosesSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertNotNull(asked);
        int[] results = new int[asked.requestedPermissions.length];
        // A new int array is all zeros, which is PERMISSION_GRANTED, so only the last permission
        // is refused.
        results[results.length - 1] = PackageManager.PERMISSION_DENIED;
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        assertTrue(splash.isFinishing());
        // Even 2 s later nothing is started from the closed splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(TestSupport.nextStarted());

        // an interrupted request (no answer) closes it too
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        asked = shadowOf(splash).getLastRequestedPermission();
        // Empty arrays are what an interrupted request returns: no answer for any permission.
        splash.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
        assertTrue(splash.isFinishing());
    }
}
