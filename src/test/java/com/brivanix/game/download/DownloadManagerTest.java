/*
 * Checks the download manager against files the test server serves over HTTP: resuming an
 * interrupted download, unpacking a game zip and deleting it with its task, ending on an HTTP
 * error, and cancelling a job with delete. Each test makes a DownloadInfo through record or a
 * DownloadJob, hands it to the singleton manager, and polls the manager's task table through
 * status(url) with await until the wanted status appears. It then checks the disk: the target
 * path, its ".hcf" part file and, for zips, the ".ext" folder. Uploaded keys and urls carry
 * System.nanoTime, so each run uses a url no earlier run has downloaded.
 */
package com.brivanix.game.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brivanix.game.MyApplication;
import com.brivanix.game.TestSupport;
import com.brivanix.game.data.GameInfo;
import com.brivanix.game.files.GameStorage;
import com.brivanix.game.network.MatchApi;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;

import static com.brivanix.game.TestSupport.await;
import static com.brivanix.game.TestSupport.forgetDownload;
import static com.brivanix.game.TestSupport.http;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 23: the download manager against the stand-in server's files. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    /** A record as the app makes one (GameRepository, DownloadJob): any network, saved in the games folder. */
    private static DownloadInfo record(String url, String file, boolean unzip) {
        DownloadInfo info = new DownloadInfo(url, null, file, unzip);
        info.setNetType(1);
        // The path is the games folder plus the file name, so a second record with the same name
        // lands on the same path, which the resume test relies on.
        info.setPath(GameStorage.getInstance(MyApplication.getAppContext()).getGamesDir(), file);
        return info;
    }

    private static int status(String url) {
        DownloadInfo task = DownloadManager.getInstance().findTask(url);
        // Integer.MIN_VALUE stands for "no task" and matches none of the statuses awaited here (0,
        // 1, 5, 20), so a wait on a status cannot pass while the task is missing.
        return task == null ? Integer.MIN_VALUE : task.status;
    }

    /** Also mend 21: submitting an interrupted download again resumes it under the same file. */
    @Test
    public void pausedDownloadResumesWithRangeWhenSubmittedAgain() throws Exception {
        // Random letters make a resume from the wrong offset show up as mismatched bytes, and 300
        // 000 of them keep the first chunk short of the whole file.
        char[] text = new char[300_000];
        Random random = new Random();
        for (int i = 0; i < text.length; i++) {
            text[i] = (char) ('a' + random.nextInt(26));
        }
        // In US-ASCII each char is one byte, so body.length equals text.length and the posted
        // String is byte for byte the expected body.
        byte[] body = new String(text).getBytes("US-ASCII");
        String key = "dl" + System.nanoTime();
        // The check call returns a token for this size and key, and the put call needs it to store
        // the text that the files host then serves under /u/key.
        String token = JsonParser.parseString(http("GET", "http://api.service.example/v3/upload/check?fsize="
                + body.length + "&key=" + key, null)).getAsJsonObject().get("token").getAsString();
        http("POST", "https://api.service.example/v3/upload/put?key=" + key + "&token=" + token, new String(text));
        String url = "https://files.gameserver.example/u/" + key;
        DownloadManager manager = DownloadManager.getInstance();

        // pauseTask asks the running task to pause; it stops after its first chunk.
        manager.submit(record(url, key + ".bin", false), true, (taskId, o) -> manager.pauseTask(taskId, null));
        // Status 1 is the paused state this test waits for.
        await("pause", () -> status(url) == 1);
        DownloadInfo paused = manager.findTask(url);
        File part = new File(paused.path + ".hcf");
        // A count above 1 and below the total means byte 0 is already in the part file and some
        // bytes are still to fetch.
        assertTrue(paused.currentBytes > 1 && paused.currentBytes < body.length);
        assertEquals(paused.currentBytes, part.length());
        // A mark in the part already fetched: only a download resumed with Range keeps it.
        try (RandomAccessFile f = new RandomAccessFile(part, "rw")) {
            // Only byte 0 is overwritten; the server's bytes are all letters, so a download
            // restarted from zero would replace the '#'.
            f.write('#');
        }

        // As after a restart: a new record for the same url.
        manager.submit(record(url, key + ".bin", false), true, null);
        // Status 0 is reached once the download has completed.
        await("resume", () -> status(url) == 0);
        DownloadInfo done = manager.findTask(url);
        // The same path shows that the second record took over the existing part file instead of
        // starting a new one.
        assertEquals(paused.path, done.path);
        byte[] got = Files.readAllBytes(Paths.get(done.path));
        assertEquals(body.length, got.length);
        assertEquals('#', got[0]);
        // Past the marked byte, the file must equal the uploaded body exactly, so the resumed
        // range joined at the right offset.
        assertArrayEquals(Arrays.copyOfRange(body, 1, body.length), Arrays.copyOfRange(got, 1, got.length));
        // Once the download is complete, no part file is left beside it.
        assertFalse(part.exists());
    }

    @Test
    public void gameZipIsUnpackedAndRemovingTheTaskDeletesIt() throws Exception {
        // The first game of the first page is used; its unpacked index.html is compared with the
        // server's copy below.
        GameInfo game = MatchApi.api.getGames(0, 30, 0).blockingFirst().gs.get(0); // Lucky Box
        forgetDownload(game.url);
        DownloadManager manager = DownloadManager.getInstance();
        // A fresh zip name keeps this download from landing on a file that an earlier run left
        // behind.
        manager.submit(record(game.url, "unzip" + System.nanoTime() + ".zip", true), true, null);
        await("download", () -> status(game.url) == 0);

        DownloadInfo done = manager.findTask(game.url);
        // An unzipped task is extracted into its path plus ".ext", and getTaskPath reports that
        // folder rather than the zip.
        File folder = new File(done.path + ".ext");
        assertEquals(folder.getAbsolutePath(), manager.getTaskPath(game.url));
        // The ".extract" file inside the folder is the mark that extraction finished.
        assertTrue(new File(folder, ".extract").exists());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/games/luckybox/index.html")),
                Files.readAllBytes(new File(folder, "index.html").toPath()));

        // Passing true to removeTask also deletes the files; removal happens off the calling
        // thread, hence the wait before the file checks.
        manager.removeTask(done.taskId, true, null);
        await("removal", () -> manager.findTask(game.url) == null);
        assertFalse(folder.exists());
        assertFalse(new File(done.path).exists());
    }

    @Test
    public void serverErrorEndsTheTaskWithItsStatus() {
        // The timestamp makes the url one the server has no file for.
        String url = "https://files.gameserver.example/games/missing" + System.nanoTime() + ".zip";
        DownloadInfo info = record(url, "missing.zip", true);
        DownloadManager.getInstance().submit(info, true, null);
        // 5: the server answered with an HTTP error; nothing is kept.
        await("failure", () -> status(url) == 5);
        // Neither the target nor its part file is left behind after the error.
        assertFalse(new File(info.path).exists());
        assertFalse(new File(info.path + ".hcf").exists());
    }

    /** Mend 30: a job cancelled with delete stops its download and removes its record and files. */
    @Test
    public void jobCancelledWithDeleteRemovesItsTaskAndFiles() throws Exception {
        String key = "job" + System.nanoTime();
        String text = new String(new char[300_000]).replace('\0', 'x');
        String token = JsonParser.parseString(http("GET", "http://api.service.example/v3/upload/check?fsize="
                + text.length() + "&key=" + key, null)).getAsJsonObject().get("token").getAsString();
        http("POST", "https://api.service.example/v3/upload/put?key=" + key + "&token=" + token, text);
        String url = "https://files.gameserver.example/u/" + key;
        // The server holds the first request for this path 2000 ms, so the job is still running
        // when it is cancelled.
        TestSupport.admin("delay?path=/u/" + key + "&ms=2000&count=1", null);
        // A one-element array lets the receiver set the flag from inside the anonymous class.
        boolean[] stopped = {false};
        MyApplication.getAppContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The OR keeps the flag set once the stop broadcast for this url has come, even if
                // later broadcasts are for other downloads.
                stopped[0] |= url.equals(((DownloadInfo) intent.getParcelableExtra("model")).url);
            }
        }, new IntentFilter("filedownloader.stop.action"));
        DownloadJob job = new DownloadJob(url, key, key + ".bin", null, new DownloadJob.JobListener() {
            public int onProgress(int progress) {
                return 0;
            }

            public int onFinished(boolean success, String file) {
                return 0;
            }
        });
        job.start();
        // Status 20 is the running state; the test cancels only once the task has reached it.
        await("running", () -> status(url) == 20);
        DownloadInfo running = DownloadManager.getInstance().findTask(url);

        job.cancel(true);
        await("removal", () -> DownloadManager.getInstance().findTask(url) == null);
        // The stop broadcast and the removal of the part file may arrive after the record is gone,
        // so they are awaited on their own.
        await("stop", () -> stopped[0] && !new File(running.path + ".hcf").exists());
        assertFalse(new File(running.path).exists());
        assertNull(DownloadManager.getInstance().findTask(url));
    }
}
