/*
 * Runs GameLoadActivity under Robolectric twice and checks GameArchive on its own. In the first
 * test the server holds back a real game's file, so the countdown label can be read at start and
 * again after one second of main-looper time. The screen must then start GameStartActivity with
 * the same game in a ready folder holding index.html, and finish. A game whose file URL is new on
 * each run must end in the download_fail toast, start nothing and stay open. A temp file of HTML
 * text must make GameArchive throw IOException.
 */
package com.brivanix.game.play;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.brivanix.game.R;
import com.brivanix.game.TestSupport;
import com.brivanix.game.archive.GameArchive;
import com.brivanix.game.data.GameInfo;
import com.brivanix.game.download.DownloadManager;
import com.brivanix.game.network.MatchApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import static com.brivanix.game.TestSupport.await;
import static com.brivanix.game.TestSupport.awaitTicking;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: GameLoadActivity downloads the game under its countdown, then starts it. */
@RunWith(RobolectricTestRunner.class)
public class GameLoadTest {

    /**
     * setup() runs create, start and resume, so the countdown has begun and its label is filled
     * when a test reads it.
     */
    private static GameLoadActivity load(GameInfo game) {
        return Robolectric.buildActivity(GameLoadActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GameLoadActivity.class).putExtra("game_info", game)).setup().get();
    }

    @Test
    public void loadCountsDownWhileDownloadingThenStartsTheGame() {
        GameInfo game = MatchApi.api.getGames(0, 30, 0).blockingFirst().gs.get(0); // a single-player game
        // Drops any earlier download of this URL; with the file already on disk the game could
        // start before the countdown is read.
        TestSupport.forgetDownload(game.url);
        // The file comes late enough for the countdown to be seen.
        TestSupport.admin("delay?path=" + game.url.substring(game.url.indexOf("/games/")) + "&ms=1500&count=1", null);
        GameLoadActivity activity = load(game);
        TextView time = activity.findViewById(R.id.tv_time);
        // 19 at once, then 18 after idleFor moves the paused main looper's clock by one second
        // without real waiting.
        assertEquals(activity.getString(R.string.game_loading, 19), time.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(activity.getString(R.string.game_loading, 18), time.getText().toString());

        Intent[] next = {null};
        // Polls with the looper ticking until a next screen is started; the one-slot array carries
        // the captured intent out of the lambda.
        awaitTicking("game start", () -> (next[0] = TestSupport.nextStarted()) != null);
        assertEquals(GameStartActivity.class.getName(), next[0].getComponent().getClassName());
        GameInfo started = (GameInfo) next[0].getSerializableExtra("game_info");
        assertEquals(game.id, started.id);
        // The started copy must point at a folder that DownloadManager reports ready and that
        // holds index.html.
        assertTrue(DownloadManager.isFileReady(started.gameFilePath));
        assertTrue(new File(started.gameFilePath, "index.html").isFile());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedDownloadShowsDownloadFail() {
        GameInfo game = new GameInfo();
        game.id = 777;
        game.name = "Missing";
        // nanoTime makes the file name new on every run, so no earlier download can match and the
        // fetch has to fail.
        game.url = "https://files.gameserver.example/games/missing" + System.nanoTime() + ".zip";
        GameLoadActivity activity = load(game);
        await("download_fail", () -> activity.getString(R.string.download_fail)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertNull(TestSupport.nextStarted());
        assertFalse(activity.isFinishing());
    }

    /** Mend 4: a game file that is no archive (too short, wrong magic) is refused as an IOException the player logs. */
    @Test
    public void fileWithoutArchiveHeaderIsRefusedWithIOException() throws Exception {
        File file = File.createTempFile("notagame", ".zip");
        Files.write(file.toPath(), "<html>not an archive</html>".getBytes("UTF-8"));
        GameArchive archive = new GameArchive(file.getPath());
        try {
            // Opening an entry is where the header gets read; reaching fail() means bytes that are
            // no archive were served.
            archive.openStream(archive.getIndexUrl());
            fail("served a file that is no archive");
        } catch (IOException expected) {
        }
    }
}
