/*
 * Robolectric tests that drive the settings activity against a test server, which
 * `TestSupport.admin` reconfigures between steps. The server's published version, the static
 * `UpdateCheckTask.latestInfo`, the `GameStorage` singleton and `UserInfo.MINE` are state shared
 * across tests. That is why the version is reset after every test and the cached check result is
 * cleared before the update test. Each test clicks through the page and the activities it starts,
 * and forwards results by hand through Robolectric shadows. Asynchronous outcomes are polled with
 * `await`.
 */
package com.brivanix.game.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.brivanix.game.R;
import com.brivanix.game.TestSupport;
import com.brivanix.game.auth.LoginActivity;
import com.brivanix.game.data.user.UserInfo;
import com.brivanix.game.files.GameStorage;
import com.brivanix.game.update.UpdateActivity;
import com.brivanix.game.update.UpdateCheckTask;
import com.brivanix.game.update.UpdateInfo;
import com.tencent.imsdk.TIMManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static com.brivanix.game.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: the settings page. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void installedVersionOnServer() {
        TestSupport.admin("update?vername=1.4&vercode=8&desc=", null);
    }

    /** Check update: the installed version is the latest; no answer means no network; a newer one is shown and prompted. */
    @Test
    public void checkUpdateLatestUnreachableAndNewer() {
        // Clears the cached result of an earlier check, so the page starts from the installed
        // version and not from a version another test published.
        UpdateCheckTask.latestInfo = null;
        TestSupport.admin("update?vername=1.4&vercode=8&desc=", null);
        SettingsActivity page = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("1.4", text(page, R.id.version_info));

        page.findViewById(R.id.check_update).performClick();
        await("latest", () -> app.getString(R.string.version_about).equals(ShadowToast.getTextOfLatestToast()));
        // Makes the test server fail the version file request with status 503, count 1, so the
        // next check gets no answer and must fall back to the wait-for-network toast.
        TestSupport.admin("fail?path=/update/version.xml&status=503&count=1", null);
        page.findViewById(R.id.check_update).performClick();
        await("unreachable", () -> app.getString(R.string.logs_status_wait_network).equals(ShadowToast.getTextOfLatestToast()));
        // Neither the up-to-date check nor the failed one may open the update prompt.
        assertEquals(null, shadowOf(page).getNextStartedActivity());

        TestSupport.admin("update?vername=1.5&vercode=9&desc=Faster", null);
        page.findViewById(R.id.check_update).performClick();
        // The version label switching to 1.5 is the signal that the third check has finished, so
        // the prompt intent can be read right after.
        await("newer", () -> "1.5".equals(text(page, R.id.version_info)));
        Intent prompt = shadowOf(page).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), prompt.getComponent().getClassName());
        // The prompt carries the fetched `UpdateInfo` as the "info" parcelable; code 9 matches the
        // published vercode.
        assertEquals(9, ((UpdateInfo) prompt.getParcelableExtra("info")).versionCode);
    }

    /** Clear cache empties the game storage and shows 0 B; feedback sends only text; about shows the version. */
    @Test
    public void clearCacheFeedbackAndAbout() throws Exception {
        GameStorage storage = GameStorage.getInstance(app);
        // Empties storage first, so the shown size comes only from the file written below.
        storage.clear();
        File cached = new File(storage.getGamesDir(), "cached.bin");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            // 1536 bytes is 1536 / 1024 = 1.5, so the page must show "1.5 KB" in 1024-based units
            // with one decimal.
            out.write(new byte[1536]);
        }
        SettingsActivity page = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The size shows up only after a wait, so the label is polled rather than read once.
        await("cache size", () -> "1.5 KB".equals(text(page, R.id.cache_info)));
        page.findViewById(R.id.clear_cache).performClick();
        await("cache cleared", () -> "0 B".equals(text(page, R.id.cache_info)));
        assertFalse(cached.exists());

        page.findViewById(R.id.feedback).performClick();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        // Sending with an empty editor must be refused, and the activity stays open.
        feedback.findViewById(R.id.send).performClick();
        assertFalse(feedback.isFinishing());
        ((EditText) feedback.findViewById(R.id.editor)).setText("More games please");
        feedback.findViewById(R.id.send).performClick();
        assertEquals(app.getString(R.string.feedback_thanks), ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());

        page.findViewById(R.id.about).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        // The about page fills the version_info template with the installed name 1.4.
        assertEquals(app.getString(R.string.version_info, "1.4"), text(about, R.id.version_info));
    }

    /**
     * A device user's button reads "Log in" and only opens the login; a platform login there closes
     * settings with OK. Then the button reads "Log out": it logs out (chat too) and opens the login.
     */
    @Test
    public void logoutLeadsToLogin() {
        // Signs in as a device user (`TYPE_IMEI`), whose button offers change_account rather than
        // logout.
        TestSupport.signIn();
        SettingsActivity page = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(app.getString(R.string.change_account), text(page, R.id.logout));
        page.findViewById(R.id.logout).performClick();
        // For a device user the click leaves the account as it is and only starts the login page
        // for a result.
        assertEquals(UserInfo.TYPE_IMEI, UserInfo.MINE.type);
        ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
        login.findViewById(R.id.platform_facebook).performClick();
        await("platform login", login::isFinishing);
        // Hands the login's result code and intent back to settings, which must then finish with
        // `RESULT_OK`.
        shadowOf(page).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());

        assertTrue(UserInfo.MINE.isLogin());
        String imid = UserInfo.MINE.imid;
        // The chat login finishes later than the platform login, so the chat SDK's login user is
        // polled until it equals the new `imid`.
        await("chat login", () -> imid.equals(TIMManager.getInstance().getLoginUser()));
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A fresh page reflects the logged-in state and offers logout instead.
        assertEquals(app.getString(R.string.logout), text(again, R.id.logout));
        again.findViewById(R.id.logout).performClick();
        assertTrue(UserInfo.MINE.isGuest());
        // Logout also signs out of chat, so the SDK reports an empty login user.
        assertEquals("", TIMManager.getInstance().getLoginUser());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(again).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
