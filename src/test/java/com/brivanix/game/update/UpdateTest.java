package com.brivanix.game.update;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.brivanix.game.R;
import com.brivanix.game.TestSupport;
import com.brivanix.game.files.GameStorage;
import com.brivanix.game.main.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import static com.brivanix.game.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 18: self update, with the mends of issue 10 item 22 (notification throttle, max before progress). */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void installedVersionOnly() {
        TestSupport.admin("update?vername=1.4&vercode=8&desc=", null);
        for (File f : new File(GameStorage.getInstance(app).getUpdateDir()).listFiles()) {
            f.delete();
        }
    }

    /**
     * Main's check finds a newer version and prompts; on mobile data the user confirms; the download runs
     * to the end and its file is checked: one the package manager reports signed by another key is
     * dropped; one signed like the app, resumed from a partial file with Range, is kept and installed.
     */
    @Test
    public void newerVersionPromptsDownloadsAndChecksTheFile() throws Exception {
        // 1 MB of "APK", ASCII so that it travels as the text body of the control call unchanged
        byte[] apk = new byte[1 << 20];
        Random random = new Random();
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) ('a' + random.nextInt(26));
        }
        TestSupport.admin("update?vername=1.6&vercode=10&desc=Faster", new String(apk, StandardCharsets.US_ASCII));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
        // one Application per test here, one per process on a device: the downloader takes this one
        Field instance = UpdateDownloader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        TestSupport.signIn();
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent prompt = nextStarted("update prompt",
                i -> i.getComponent() != null && i.getComponent().getClassName().equals(UpdateActivity.class.getName()));
        ActivityController<UpdateActivity> update = Robolectric.buildActivity(UpdateActivity.class, prompt).setup();
        assertEquals("1.6", ((TextView) update.get().findViewById(R.id.ver_text)).getText().toString());
        update.get().findViewById(R.id.update_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(update.get()).getNextStartedActivity();
        assertTrue(download.getBooleanExtra("3G", false));
        update.pause().stop().destroy();

        PackageManager pm = app.getPackageManager();
        Signature own = new Signature("0a0b0c0d"), other = new Signature("01020304");
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{own};
        File dir = new File(GameStorage.getInstance(app).getUpdateDir());
        File tmp = new File(dir, "zapya_update.10.tmp"), kept = new File(dir, "zg_update.apk");
        kept.delete();
        tmp.delete();

        shadowOf(pm).setPackageArchiveInfo(tmp.getAbsolutePath(), archive(other));
        ActivityController<UpdateDownloadActivity> first = Robolectric.buildActivity(UpdateDownloadActivity.class, download).setup();
        await("download of a foreign file ended", first.get()::isFinishing);
        first.pause().stop().destroy();
        assertFalse(tmp.exists() || kept.exists());

        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(apk, 0, 600 * 1024);
        }
        shadowOf(pm).setPackageArchiveInfo(tmp.getAbsolutePath(), archive(own));
        // counts progress broadcasts and notes, at each broadcast, what the dialog shows from the ones before
        ActivityController<UpdateDownloadActivity> second = Robolectric.buildActivity(UpdateDownloadActivity.class, download);
        AtomicInteger progress = new AtomicInteger();
        List<String> shown = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.addAndGet(intent.getIntExtra("status", 0) == 0 ? 1 : 0);
                shown.add(second.get().progressText.getText().toString());
            }
        }, new IntentFilter("silent_update.act"));
        second.setup();
        Intent install = nextStarted("installer", i -> Intent.ACTION_VIEW.equals(i.getAction()));
        await("download ended", second.get()::isFinishing);
        assertArrayEquals(apk, Files.readAllBytes(kept.toPath()));
        assertEquals(Uri.fromFile(kept), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertTrue(done.extras.getString(Notification.EXTRA_TITLE).endsWith("1.6 " + app.getString(R.string.notification_update_download_end)));

        // the resumed part shows as such (max set before progress), and a fast download is not re-notified per read
        assertTrue(shown.toString(), shown.contains("600/1024KB"));
        assertTrue("progress broadcasts: " + progress, progress.get() <= 3);
    }

    /** Waits for the app to start an activity that matches, skipping others. */
    private Intent nextStarted(String what, Predicate<Intent> matches) {
        Intent[] found = new Intent[1];
        await(what, () -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && matches.test(next)) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private PackageInfo archive(Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = app.getPackageName();
        info.versionCode = 10;
        info.signatures = new Signature[]{signature};
        return info;
    }
}
