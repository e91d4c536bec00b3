package com.brivanix.game;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.brivanix.game.auth.LoginActivity;
import com.brivanix.game.data.user.UserInfo;
import com.brivanix.game.download.DownloadInfo;
import com.brivanix.game.download.DownloadManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.imsdk.TIMManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: waiting for the app's background work while the main looper runs, and the
 * stand-in server's test-control paths (StubServerListener starts the server once per JVM).
 */
public final class TestSupport {
    public static final String ADMIN = "https://api.gameserver.example/_admin/";

    private TestSupport() {
    }

    /** Runs the main looper until {@code done} holds; fails after ten seconds. */
    public static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Calls a test-control path of the stand-in server, e.g. {@code admin("fail?path=/v1/game/show", null)}. */
    public static String admin(String pathAndQuery, String body) {
        return http("POST", ADMIN + pathAndQuery, body);
    }

    /** A plain HTTPS call, as another device would make it, with header name/value pairs; returns the body. */
    public static String http(String method, String url, String body, String... headers) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            for (int i = 0; i < headers.length; i += 2) {
                c.setRequestProperty(headers[i], headers[i + 1]);
            }
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    bytes.write(buf, 0, n);
                }
                in.close();
            }
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            throw new AssertionError(url, e);
        }
    }

    /**
     * Signs a new user in through the app's own login, as a user tapping "skip" (device login) on
     * LoginActivity on a device of its own, and waits until the server's answer is the current user
     * and chat is logged in with it. Returns UserInfo.MINE.
     */
    public static UserInfo signIn() {
        UserInfo.updateMine(new UserInfo());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "dev" + UUID.randomUUID());
        ActivityController<LoginActivity> login =
                Robolectric.buildActivity(LoginActivity.class).setup();
        login.get().findViewById(R.id.skip).performClick();
        await("login", () -> login.get().isFinishing());
        login.pause().stop().destroy();
        final UserInfo me = UserInfo.MINE;
        await("chat login", () -> me.imid != null && me.imid.equals(TIMManager.getInstance().getLoginUser()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return me;
    }

    /**
     * Another user, on a device of its own: signed up at the stand-in server by device login and
     * logged in to the chat relay. Returns {user id, relay session}.
     */
    public static String[] otherUser() {
        JsonObject u = JsonParser.parseString(http("POST", "https://api.gameserver.example/v1/game/users",
                "{\"type\":6,\"code\":\"other" + UUID.randomUUID() + "\"}")).getAsJsonObject();
        String uid = u.get("uid").getAsString();
        String session = JsonParser.parseString(http("POST", "https://api.gameserver.example/im/login",
                "{\"id\":\"y" + uid + "\",\"sig\":\"" + u.get("imsig").getAsString() + "\"}"))
                .getAsJsonObject().get("session").getAsString();
        return new String[]{uid, session};
    }

    /** Sends a text message from a relay session to a user, as the sender's chat SDK would. */
    public static void relayText(String session, String toUserId, String nickname, String text) {
        JsonObject elem = new JsonObject();
        elem.addProperty("type", "text");
        elem.addProperty("text", text);
        JsonArray elems = new JsonArray();
        elems.add(elem);
        JsonObject msg = new JsonObject();
        msg.addProperty("nick", nickname);
        msg.addProperty("online", false);
        msg.add("elems", elems);
        JsonObject body = new JsonObject();
        body.addProperty("session", session);
        body.addProperty("to", "y" + toUserId);
        body.add("msg", msg);
        http("POST", "https://api.gameserver.example/im/send", body.toString());
    }

    /**
     * A game-API call (a path on api.gameserver.example) signed as a user, as that user's own device
     * would make it, e.g. {@code asUser(me.userId, me.cookie, "GET", "/v1/game/users/friends", null)}.
     */
    public static String asUser(String uid, String cookie, String method, String path, String body) {
        return http(method, "https://api.gameserver.example" + path, body, "X-UserId", uid, "X-CK", cookie);
    }

    /**
     * The next activity of the app's own started from any of its contexts, skipping system ones such
     * as the permission dialog; null if none is left.
     */
    public static Intent nextStarted() {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().startsWith("com.brivanix.game.")) {
                return i;
            }
        }
        return null;
    }

    /** As {@link #await}, but lets the main looper's clock run 100 ms a round, so the app's delays pass too. */
    public static void awaitTicking(String what, BooleanSupplier done) {
        await(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.getAsBoolean();
        });
    }

    /** Removes the app's download task for url with its files, if one exists, so the next request downloads anew. */
    public static void forgetDownload(String url) {
        DownloadManager manager = DownloadManager.getInstance();
        DownloadInfo task = manager.findTask(url);
        if (task != null) {
            manager.removeTask(task.taskId, true, null);
            await("removal of " + url, () -> manager.findTask(url) == null);
        }
    }
}
