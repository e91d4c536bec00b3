package com.brivanix.game.play;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.brivanix.game.R;
import com.brivanix.game.data.GameInfo;
import com.brivanix.game.list.GameRepository;
import com.brivanix.game.network.MatchApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static com.brivanix.game.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 7: GameStartActivity opens GamePlayActivity, whose web view is served the downloaded game through
 * GameArchive; the game's prompt("hideGame", r) opens GameOverActivity. Robolectric's WebView runs no
 * JavaScript, so the test calls the view's own clients as the WebView would. GamePlayActivity ends its
 * process when destroyed (System.exit), so it is never destroyed here.
 */
@RunWith(RobolectricTestRunner.class)
public class GamePlayTest {

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void startOpensPlayWhichServesTheGameFolderAndEndsInGameOver() throws Exception {
        // Lucky Box, downloaded as the chat's game panel does it.
        GameInfo single = MatchApi.api.getGames(0, 30, 0).blockingFirst().gs.get(0);
        GameRepository.resolveFilePath(single);
        if (!GameRepository.isDownloaded(single)) {
            GameRepository.bindProgress(null, single);
            await("download", () -> {
                GameRepository.resolveFilePath(single);
                return single.gameFilePath != null;
            });
        }

        Activity start = Robolectric.buildActivity(GameStartActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GameStartActivity.class).putExtra("game_info", single)).setup().get();
        idleFor(200);
        Intent playIntent = shadowOf(start).getNextStartedActivity();
        assertEquals(GamePlayActivity.class.getName(), playIntent.getComponent().getClassName());
        GamePlayActivity play = Robolectric.buildActivity(GamePlayActivity.class, playIntent).setup().get();
        idleFor(100);

        WebView web = (WebView) ((ViewGroup) play.findViewById(R.id.web_view)).getChildAt(0);
        String index = shadowOf(web).getLastLoadedUrl();
        assertTrue(index, index.startsWith("http://127.0.0.1/") && index.endsWith("/index.html"));
        WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, index);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/games/luckybox/index.html")), page.getData().readAllBytes());

        // prompt("hideGame", r): "1" or "true" win (0), "3" draw (2), anything else lose (1).
        String[] said = {"1", "true", "3", "0"};
        int[] result = {0, 0, 2, 1};
        Intent over = null;
        for (int i = 0; i < said.length; i++) {
            shadowOf(web).getWebChromeClient().onJsPrompt(web, index, "hideGame", said[i], new JsPromptResult(r -> { }));
            idleFor(2500);
            over = shadowOf(play).getNextStartedActivity();
            assertEquals(GameOverActivity.class.getName(), over.getComponent().getClassName());
            assertEquals(said[i], result[i], over.getIntExtra("result", -1));
            assertEquals(single.id, over.getIntExtra("gameId", 0));
            assertFalse(over.getBooleanExtra("fight", true));
        }

        // GameOver's "play again" in a single-player game: the game is loaded anew.
        web.loadUrl("about:blank");
        shadowOf(play).receiveResult(over, Activity.RESULT_OK, null);
        assertEquals(index, shadowOf(web).getLastLoadedUrl());
        assertFalse(play.isFinishing());
    }

    /** Mend 2: with no game file the screen finishes, and goes no further. */
    @Test
    public void playWithoutAGameFileFinishes() {
        GameInfo game = new GameInfo();
        game.id = 424242;
        game.name = "Not downloaded";
        GamePlayActivity play = Robolectric.buildActivity(GamePlayActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GamePlayActivity.class).putExtra("game_info", game)).setup().get();
        idleFor(100);
        assertTrue(play.isFinishing());
        WebView web = (WebView) ((ViewGroup) play.findViewById(R.id.web_view)).getChildAt(0);
        assertNull(shadowOf(web).getLastLoadedUrl());
    }
}
