package com.brivanix.game;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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

    /** A plain HTTPS call, as another device would make it; returns the body. */
    public static String http(String method, String url, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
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
}
