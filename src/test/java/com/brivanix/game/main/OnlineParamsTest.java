/*
 * Has the server hand out "disable" as the voip param, runs the splash that fetches the boot
 * params, and checks each place that reads them. The value must reach the "online_params"
 * preferences under "onl_voip" and OnlineParams.getVoipSetting, be passed to the game play screen
 * as the "voip" extra, and hide the chat's voice button. Finally it makes the stored app version
 * older to check that params are fetched again. The finally block sets the server's voip param to
 * "close" so later tests do not see "disable".
 */
package com.brivanix.game.main;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.brivanix.game.R;
import com.brivanix.game.TestSupport;
import com.brivanix.game.backend.OnlineParams;
import com.brivanix.game.chat.ChatActivity;
import com.brivanix.game.data.GameInfo;
import com.brivanix.game.data.user.UserProfile;
import com.brivanix.game.play.GamePlayActivity;
import com.brivanix.game.play.GameStartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static com.brivanix.game.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 21: the boot params fetched at start are saved, and chat and play read the `voip` setting. */
@RunWith(RobolectricTestRunner.class)
public class OnlineParamsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootParamsSavedAndVoipReadByChatAndPlay() {
        TestSupport.admin("params?voip=disable", null);
        try {
            TestSupport.signIn();
            // Without these permissions the splash closes instead of going on to fetch the params.
            shadowOf(app).grantPermissions(StartTest.PERMISSIONS);
            Robolectric.buildActivity(SplashActivity.class).setup();
            SharedPreferences prefs = app.getSharedPreferences("online_params", 0);
            await("params saved", () -> "disable".equals(prefs.getString("onl_voip", null)));
            assertEquals("disable", OnlineParams.getVoipSetting());

            // play: GameStart hands the setting to the game
            GameInfo game = new GameInfo();
            game.id = 901;
            game.name = "Solo";
            Robolectric.buildActivity(GameStartActivity.class,
                    new Intent(app, GameStartActivity.class).putExtra("game_info", game)).setup();
            // GameStartActivity starts the play screen after a delay, so the main looper is run
            // forward 300 ms first.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Intent play = TestSupport.nextStarted();
            assertEquals(GamePlayActivity.class.getName(), play.getComponent().getClassName());
            assertEquals("disable", play.getStringExtra("voip"));

            // chat: "disable" hides the voice button
            UserProfile peer = new UserProfile();
            peer.userId = TestSupport.otherUser()[0];
            peer.nickname = "Bob";
            ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                    new Intent(app, ChatActivity.class).putExtra("profile", peer)).setup().get();
            // With "disable" the voice button stays in the layout but is INVISIBLE.
            assertEquals(View.INVISIBLE, chat.findViewById(R.id.audio).getVisibility());

            // after an app update the params are fetched anew, though the server has no newer version
            prefs.edit().putString("onl_voip", "stale").putInt("last_app_version", 7).commit();
            OnlineParams.fetchParams();
            await("params fetched again", () -> "disable".equals(OnlineParams.getVoipSetting()));
            assertEquals(8, prefs.getInt("last_app_version", 0));
        } finally {
            TestSupport.admin("params?voip=close", null);
        }
    }
}
