package com.brivanix.stub.server;

// Stand-in for the app's servers (game API, boot params, upload and event service, file hosts, chat relay):
// HTTPS on 127.0.0.1:443 and HTTP on 127.0.0.1:80, answering by Host header and path, state in memory.

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer implements HttpHandler {
    static final Gson GSON = new Gson();
    static final SecureRandom RND = new SecureRandom();
    static final String FILES = "https://files.gameserver.example";
    /** stubs/server: hosts, server.p12, games/, files/ */
    static File dir;
    private static HttpServer https, http;
    private static final Map<String, byte[]> zips = new ConcurrentHashMap<>();
    private static List<JsonObject> catalogue;

    /** Everything a test may clear with /_admin/reset. */
    private static final class State {
        final GameApi api = new GameApi();
        final ChatRelay relay = new ChatRelay(api);
        final Map<String, byte[]> uploads = new HashMap<>();
        final Set<String> tokens = new HashSet<>();
        final List<JsonElement> events = new ArrayList<>();
        final List<Object[]> failures = new ArrayList<>(); // {path prefix, status, count left}
        final List<Object[]> delays = new ArrayList<>(); // {path prefix, ms, count left}
        JsonObject params = new JsonObject();
        int paramsVersion = 1;
        String verName = "1.4", desc = "", below = "0", auto = "0", times = "0";
        long verCode = 8;
        byte[] apk;

        State() {
            params.addProperty("voip", "close");
        }
    }

    /**
     * Volatile, so a reset made on one dispatcher thread is seen by the next request on another.
     * dispatch and admin each read it once into a local, so one request works on a single State
     * from start to end.
     */
    private volatile State st = new State();

    /**
     * Starts the server once per JVM (also across class loaders: the flag is a system property). Its
     * threads are daemons, so they do not keep a test or launcher JVM alive.
     */
    public static synchronized void start() {
        if (https != null || Boolean.getBoolean("stub.server.running")) {
            return;
        }
        dir = findDir();
        // the servers' dispatcher threads take the daemon flag of the thread that starts them
        Thread t = new Thread(StubServer::bind, "stub-server-start");
        t.setDaemon(true);
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (https == null && failure != null) {
            throw new IllegalStateException("StubServer failed to start", failure);
        }
    }

    private static Exception failure;

    private static void bind() {
        StubServer handler = new StubServer();
        HttpServer s = null;
        try {
            HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
            s = tls;
            tls.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 64);
            for (HttpServer server : new HttpServer[]{tls, plain}) {
                server.createContext("/", handler);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stub-server");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
            }
            https = tls;
            http = plain;
            System.setProperty("stub.server.running", "true");
        } catch (java.net.BindException e) {
            if (s != null) {
                s.stop(0);
            }
            System.err.println("StubServer: port 443 or 80 is taken (another stand-in server running?): " + e);
        } catch (Exception e) {
            failure = e;
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("StubServer: https://127.0.0.1:443 and http://127.0.0.1:80, data in " + dir.getAbsolutePath());
        Thread.currentThread().join();
    }

    private static File findDir() {
        String d = System.getProperty("stub.server.dir");
        String hosts = System.getProperty("jdk.net.hosts.file");
        if (d == null && hosts != null) {
            d = new File(hosts).getAbsoluteFile().getParent();
        }
        return new File(d != null ? d : "stubs/server");
    }

    private static SSLContext sslContext() throws Exception {
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "server.p12"))) {
            ks.load(in, pw);
        }
        // the JDK's own TLS: a test JVM may have put another provider (Robolectric's Conscrypt) first
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pw);
        SSLContext c = SSLContext.getInstance("TLS", "SunJSSE");
        c.init(kmf.getKeyManagers(), null, null);
        // the JDK's TLS classes pick their curve parameters once, from the first provider: do it now,
        // before Robolectric puts Conscrypt first (it cannot do the JDK's binary-field curves)
        c.createSSLEngine();
        return c;
    }

    /** An error answer: status and {"error": message}. */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    /** One request, read fully. */
    static final class Req {
        final HttpExchange ex;
        final String host, path, method;
        final Map<String, String> q = new HashMap<>();
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            String h = ex.getRequestHeaders().getFirst("Host");
            h = h == null ? "" : h.toLowerCase(Locale.ROOT);
            host = h.indexOf(':') >= 0 ? h.substring(0, h.indexOf(':')) : h;
            path = ex.getRequestURI().getPath();
            method = ex.getRequestMethod();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String kv : raw.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) {
                        q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                    }
                }
            }
            body = readAll(ex.getRequestBody());
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        int i(String k, int def) {
            try {
                return Integer.parseInt(q.get(k));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        JsonObject json() {
            try {
                return body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new Fail(400, "body is not a JSON object");
            }
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex);
            Object out = dispatch(r);
            if (out != null) {
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Fail f) {
            sendError(ex, f.status, f.getMessage());
        } catch (IOException e) {
            // the client went away
        } catch (Exception e) {
            e.printStackTrace();
            sendError(ex, 500, e.toString());
        } finally {
            ex.close();
        }
    }

    private static void sendError(HttpExchange ex, int status, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("error", msg);
        try {
            send(ex, status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // headers already sent
        }
    }

    /** Returns the object to answer as JSON, or null when the answer was sent already. */
    private Object dispatch(Req r) throws Exception {
        State s = st;
        // Injected failures and delays exist only in this stub, and they skip /_admin paths so a
        // test can always reach the control endpoints. A failure rule is checked before any delay,
        // and only the first matching rule whose count is above zero is used up. For example,
        // fail?path=/v1&count=2 makes the next two requests under /v1 fail on any host, and the
        // third one passes.
        if (!r.path.startsWith("/_admin/")) {
            synchronized (s.failures) {
                for (Object[] f : s.failures) {
                    if (r.path.startsWith((String) f[0]) && (Integer) f[2] > 0) {
                        f[2] = (Integer) f[2] - 1;
                        throw new Fail((Integer) f[1], "injected failure");
                    }
                }
            }
            long ms = 0;
            synchronized (s.delays) {
                for (Object[] d : s.delays) {
                    if (r.path.startsWith((String) d[0]) && (Integer) d[2] > 0) {
                        d[2] = (Integer) d[2] - 1;
                        ms = (Integer) d[1];
                        break;
                    }
                }
            }
            Thread.sleep(ms);
        }
        switch (r.host) {
            case "api.gameserver.example":
                if (r.path.startsWith("/_admin/")) {
                    return admin(r);
                }
                if (r.path.equals("/im/file")) {
                    if (s.relay.imidOf(r.q.get("session")) == null) {
                        throw new Fail(401, "no such session");
                    }
                    return fileUrl(store(s, null, r.body));
                }
                return r.path.startsWith("/im/") ? s.relay.handle(r) : s.api.handle(r);
            case "api.bootserver.example":
                if (!r.path.equals("/v4/user/boot")) {
                    throw new Fail(404, "no such path");
                }
                synchronized (s) {
                    JsonObject out = new JsonObject();
                    // the client sends the version it holds; nothing new means no "ol"
                    if (r.i("ol", 0) != s.paramsVersion) {
                        JsonObject ol = new JsonObject();
                        ol.addProperty("v", s.paramsVersion);
                        ol.add("data", s.params.deepCopy());
                        out.add("ol", ol);
                    }
                    return out;
                }
            case "api.service.example":
                return service(s, r);
            case "files.gameserver.example":
            case "avatar.cdn.example":
            case "downloads.example":
                files(s, r);
                return null;
            default:
                throw new Fail(404, "unknown host " + r.host);
        }
    }

    private Object service(State s, Req r) throws Exception {
        switch (r.path) {
            case "/v3/upload/check": {
                JsonObject o = new JsonObject();
                synchronized (s) {
                    String key = r.q.get("key");
                    if (key != null && s.uploads.containsKey(key)) {
                        o.addProperty("url", fileUrl(key).get("url").getAsString());
                    } else {
                        // Tokens handed out here never expire in this stub: the put path checks
                        // only that the token was issued, even though the answer names an expiry
                        // an hour ahead.
                        String token = new BigInteger(96, RND).toString(36);
                        s.tokens.add(token);
                        o.addProperty("token", token);
                        o.addProperty("p", 1);
                        o.addProperty("ep@", System.currentTimeMillis() + 3600_000L);
                    }
                }
                return o;
            }
            case "/v3/upload/put": {
                synchronized (s) {
                    if (!s.tokens.contains(r.q.get("token"))) {
                        throw new Fail(401, "bad token");
                    }
                }
                String key = store(s, r.q.get("key"), r.body);
                JsonObject o = new JsonObject();
                o.addProperty("key", key);
                o.addProperty("hash", md5(r.body));
                o.addProperty("u", fileUrl(key).get("url").getAsString());
                return o;
            }
            case "/v3/action": {
                String json;
                try {
                    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    c.init(Cipher.DECRYPT_MODE, new SecretKeySpec("BrivanixEvents16".getBytes(StandardCharsets.US_ASCII), "AES"),
                            new IvParameterSpec(new byte[16]));
                    json = new String(c.doFinal(r.body), StandardCharsets.UTF_8);
                } catch (java.security.GeneralSecurityException e) {
                    throw new Fail(400, "cannot decrypt: " + e);
                }
                JsonElement ev = JsonParser.parseString(json);
                synchronized (s.events) {
                    s.events.add(ev);
                }
                return new JsonObject();
            }
            default:
                throw new Fail(404, "no such path");
        }
    }

    private static String store(State s, String key, byte[] bytes) throws Exception {
        if (key == null || key.isEmpty()) {
            key = md5(bytes);
        }
        synchronized (s) {
            s.uploads.put(key, bytes);
        }
        return key;
    }

    private static JsonObject fileUrl(String key) {
        JsonObject o = new JsonObject();
        o.addProperty("url", FILES + "/u/" + key);
        return o;
    }

    static String md5(byte[] b) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(b)));
    }

    private void files(State s, Req r) throws Exception {
        String p = r.path;
        byte[] b;
        if (p.startsWith("/u/")) {
            synchronized (s) {
                b = s.uploads.get(p.substring(3));
            }
        } else if (p.equals("/update/version.xml")) {
            synchronized (s) {
                b = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n<VERNAME>" + xml(s.verName) + "</VERNAME>\n<VERCODE>"
                        + s.verCode + "</VERCODE>\n<URL>" + FILES + "/update/brivanix-" + s.verCode + ".apk</URL>\n<DESC>" + xml(s.desc)
                        + "</DESC>\n<V->" + s.below + "</V->\n<A>" + s.auto + "</A>\n<N>" + s.times + "</N>\n</update>\n")
                        .getBytes(StandardCharsets.UTF_8);
            }
        } else if (p.startsWith("/update/") && p.endsWith(".apk")) {
            synchronized (s) {
                b = p.equals("/update/brivanix-" + s.verCode + ".apk") ? (s.apk != null ? s.apk
                        : zip(null, "version.txt", (s.verName + " " + s.verCode + "\n").getBytes(StandardCharsets.UTF_8))) : null;
            }
        } else if (p.startsWith("/games/") && p.endsWith(".zip") && p.indexOf('/', 7) < 0) {
            String name = p.substring(7, p.length() - 4);
            File folder = new File(dir, "games/" + name);
            b = inside(folder, new File(dir, "games")) && folder.isDirectory() ? gameZip(name) : null;
        } else {
            File base = new File(dir, p.startsWith("/games/") ? "games" : "files");
            File f = new File(base, p.startsWith("/games/") ? p.substring(7) : p);
            b = inside(f, base) && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        }
        if (b == null) {
            throw new Fail(404, "no such file " + p);
        }
        sendFile(r, b, type(p));
    }

    private static boolean inside(File f, File base) throws IOException {
        return f.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator);
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String type(String p) {
        String ext = p.substring(p.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "html": return "text/html; charset=utf-8";
            case "png": return "image/png";
            case "jpg": return "image/jpeg";
            case "zip": return "application/zip";
            case "apk": return "application/vnd.android.package-archive";
            case "xml": return "text/xml; charset=utf-8";
            case "js": return "application/javascript";
            case "css": return "text/css";
            case "json": return "application/json";
            default: return "application/octet-stream";
        }
    }

    /** Whole file with Content-Length, or the part a "Range: bytes=a-b" header asks for (206). */
    private static void sendFile(Req r, byte[] b, String type) throws IOException {
        HttpExchange ex = r.ex;
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = r.header("Range");
        int from = 0, to = b.length - 1;
        // Only a single bytes range is honored. A header with a comma, another unit or an
        // unparsable number gets the whole file with 200. For a 10-byte file, bytes=-4 gives from
        // 6 and to 9, so the answer is 206 with Content-Range bytes 6-9/10. bytes=12- gives 416.
        if (range != null && range.startsWith("bytes=") && range.indexOf(',') < 0) {
            String[] ab = range.substring(6).trim().split("-", 2);
            try {
                if (ab[0].isEmpty()) {
                    from = Math.max(0, b.length - Integer.parseInt(ab[1].trim()));
                } else {
                    from = Integer.parseInt(ab[0].trim());
                    if (ab.length > 1 && !ab[1].trim().isEmpty()) {
                        to = Math.min(to, Integer.parseInt(ab[1].trim()));
                    }
                }
            } catch (NumberFormatException e) {
                range = null;
                from = 0;
            }
            if (range != null) {
                if (from >= b.length || from > to) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
            }
        } else {
            range = null;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        int n = to - from + 1;
        ex.sendResponseHeaders(range != null ? 206 : 200, n > 0 ? n : -1);
        if (n > 0) {
            ex.getResponseBody().write(b, from, n);
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length > 0 ? b.length : -1);
        ex.getResponseBody().write(b);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ---- games: stubs/server/games/<name>/ with game.json (catalogue entry) and index.html ----

    /** The catalogue entries read from each game folder's game.json, with url, size and thumbs added. */
    static synchronized List<JsonObject> games() throws Exception {
        if (catalogue == null) {
            List<JsonObject> list = new ArrayList<>();
            File[] folders = new File(dir, "games").listFiles();
            Arrays.sort(folders != null ? folders : new File[0]);
            for (File f : folders != null ? folders : new File[0]) {
                File meta = new File(f, "game.json");
                if (!meta.isFile()) {
                    continue;
                }
                JsonObject g = JsonParser.parseString(new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
                String base = FILES + "/games/" + f.getName();
                g.addProperty("url", base + ".zip");
                g.addProperty("size", gameZip(f.getName()).length);
                g.addProperty("thumb", base + "/thumb.png");
                g.addProperty("largerThumb", base + "/thumb.png");
                list.add(g);
            }
            list.sort((a, b) -> a.get("sort").getAsInt() != b.get("sort").getAsInt() ? a.get("sort").getAsInt() - b.get("sort").getAsInt()
                    : a.get("id").getAsInt() - b.get("id").getAsInt());
            catalogue = list;
        }
        return catalogue;
    }

    /** The game folder zipped, entries at the root, times from the files: the same bytes on every request. */
    private static byte[] gameZip(String name) throws IOException {
        byte[] z = zips.get(name);
        if (z == null) {
            zips.put(name, z = zip(new File(dir, "games/" + name), null, null));
        }
        return z;
    }

    private static byte[] zip(File folder, String entry, byte[] content) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            if (folder == null) {
                ZipEntry e = new ZipEntry(entry);
                e.setTime(0);
                z.putNextEntry(e);
                z.write(content);
            } else {
                addAll(z, folder, "");
            }
        }
        return bo.toByteArray();
    }

    private static void addAll(ZipOutputStream z, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                addAll(z, f, prefix + f.getName() + "/");
            } else {
                ZipEntry e = new ZipEntry(prefix + f.getName());
                e.setTime(f.lastModified());
                z.putNextEntry(e);
                z.write(Files.readAllBytes(f.toPath()));
            }
        }
    }

    // ---- test control: https://api.gameserver.example/_admin/... ----

    /**
     * POST reset: everything back to the start (users, sessions, uploads, events, failures, update, params).
     * POST update?vername=&vercode=&desc=&below=&a=&n= (body: the APK bytes, else a small zip naming the version):
     * the update XML's VERNAME, VERCODE, DESC, V-, A, N; its URL is /update/brivanix-VERCODE.apk.
     * POST params?key=value…: boot params data (e.g. voip=open), version + 1. GET events: the decrypted events.
     * POST fail?path=/v1/game/show&status=503&count=2: the next count requests whose path starts so get status.
     * POST match?wait=ms: how long a match request waits for a second player (default 3000).
     * POST delay?path=/v1/game/users/profile&ms=2000&count=1: the next count such requests are answered ms late.
     * POST clock?shift=-3600: the chat relay stamps messages that many seconds off the clock.
     */
    private Object admin(Req r) {
        State s = st;
        JsonObject ok = new JsonObject();
        switch (r.path) {
            case "/_admin/reset":
                // Only the State is replaced. The static catalogue and zips caches stay filled, so
                // changes to game folders after their first use are not seen until the JVM
                // restarts.
                st = new State();
                return ok;
            case "/_admin/update":
                synchronized (s) {
                    s.verName = r.q.getOrDefault("vername", s.verName);
                    s.verCode = Long.parseLong(r.q.getOrDefault("vercode", String.valueOf(s.verCode)));
                    s.desc = r.q.getOrDefault("desc", s.desc);
                    s.below = r.q.getOrDefault("below", s.below);
                    s.auto = r.q.getOrDefault("a", s.auto);
                    s.times = r.q.getOrDefault("n", s.times);
                    s.apk = r.body.length > 0 ? r.body : null;
                }
                return ok;
            case "/_admin/params":
                synchronized (s) {
                    for (Map.Entry<String, String> e : r.q.entrySet()) {
                        s.params.addProperty(e.getKey(), e.getValue());
                    }
                    s.paramsVersion++;
                }
                return ok;
            case "/_admin/events":
                synchronized (s.events) {
                    JsonArray a = new JsonArray();
                    s.events.forEach(a::add);
                    return a;
                }
            case "/_admin/fail":
                synchronized (s.failures) {
                    s.failures.add(new Object[]{r.q.getOrDefault("path", "/"), r.i("status", 500), r.i("count", 1)});
                }
                return ok;
            case "/_admin/match":
                s.api.setMatchWait(r.i("wait", 3000));
                return ok;
            case "/_admin/delay":
                synchronized (s.delays) {
                    s.delays.add(new Object[]{r.q.getOrDefault("path", "/"), r.i("ms", 1000), r.i("count", 1)});
                }
                return ok;
            case "/_admin/clock":
                s.relay.shift = r.i("shift", 0);
                return ok;
            default:
                throw new Fail(404, "no such admin path");
        }
    }
}
