package com.brivanix.game;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README "Start"): runs the app under Robolectric, its host, as a device would. The stand-in
 * server is already up (StubServerListener). MyApplication comes from the manifest; the launcher activity is
 * started by the launcher intent; permission requests are answered as a user tapping Allow; each activity the
 * app starts is brought up in turn until none follows (the app waits for the user). Every screen is printed
 * (activity name and visible texts) and drawn to target/screens/NN-Name.png. Not a test: run it by name,
 * {@code mvn -B test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    private static final File SCREENS = new File("target/screens");

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SCREENS.mkdirs();
        ActivityController<? extends Activity> shown = null;
        for (int n = 1; next != null; n++) {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // As on a device: the shown activity pauses, the next one comes up, then the old one stops
            // (and is destroyed if it finished itself).
            if (shown != null) {
                shown.pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, next).setup();
            if (shown != null) {
                shown.stop();
                if (shown.get().isFinishing()) {
                    shown.destroy();
                }
            }
            shown = controller;
            Activity activity = controller.get();
            System.out.println("Screen " + n + ": " + cls.getName());
            allowPermissions(app, activity);
            ShadowActivity.IntentForResult started = waitForNext(activity);
            show(n, activity);
            next = started == null ? null : started.intent;
            if (started != null) {
                System.out.println("  starts " + next + (started.requestCode >= 0 ? " for result " + started.requestCode : ""));
            }
        }
        // The splash fetched the boot params from the stand-in server in the background.
        SharedPreferences params = app.getSharedPreferences("online_params", 0);
        TestSupport.await("the boot params", () -> params.contains("last_version"));
        System.out.println("Boot params from the stand-in server: " + params.getAll());
        System.out.println("The app waits for the user on " + shown.get().getClass().getName() + ".");
    }

    /** Answers the activity's runtime permission request as a user tapping Allow. */
    private static void allowPermissions(Application app, Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        System.out.println("  asks for " + Arrays.toString(request.requestedPermissions) + ": Allow");
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * Lets time pass on the main looper (delays such as the splash's) while background work (network calls to
     * the stand-in server) runs in real time, until the activity starts another one; null after 10 s of app time.
     */
    private static ShadowActivity.IntentForResult waitForNext(Activity activity) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                continue; // the system's permission dialog, answered by allowPermissions
            }
            if (started != null) {
                return started;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
        return null;
    }

    private static void show(int n, Activity activity) throws Exception {
        if (activity.isFinishing()) {
            System.out.println("  (finished itself)");
        }
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        for (String text : texts) {
            System.out.println("  \"" + text + "\"");
        }
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File(SCREENS, String.format("%02d-%s.png", n, activity.getClass().getSimpleName()));
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  -> " + file);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
