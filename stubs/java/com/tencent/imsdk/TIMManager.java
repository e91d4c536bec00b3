/* Stand-in for the chat SDK (com.tencent.imsdk): login, sending and receiving through the stand-in server's chat relay
   (https://api.gameserver.example/im/…, OkHttp). While logged in a background thread polls /im/poll about every second,
   stores what arrives and hands it to every TIMMessageListener on the main thread; {"kicked":true} → onForceOffline. */
package com.tencent.imsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class TIMManager {
    private static final String RELAY = "https://api.gameserver.example/im/";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final TIMManager instance = new TIMManager();

    private final OkHttpClient client = new OkHttpClient();
    /** Login, logout and sends run one after another, in call order. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Handler main;
    private final List<TIMMessageListener> listeners = new CopyOnWriteArrayList<>();
    private Context context;
    private TIMUserConfig userConfig = new TIMUserConfig();
    private volatile String loginUser = "";
    private volatile String session;

    /** An answer other than 200 from the relay, or no answer (code 0). */
    static class Failure extends IOException {
        final int code;

        Failure(int code, String desc) {
            super(desc);
            this.code = code;
        }
    }

    public static TIMManager getInstance() {
        return instance;
    }

    /** One user at a time: every id gives the same manager. */
    public static TIMManager getInstanceById(String id) {
        return instance;
    }

    /** Starts the SDK for this process: listeners of an earlier start (an earlier Application) are dropped. */
    public void init(Context context, TIMSdkConfig config) {
        this.context = context.getApplicationContext();
        listeners.clear();
    }

    public void setUserConfig(TIMUserConfig config) {
        userConfig = config;
    }

    public void addMessageListener(TIMMessageListener listener) {
        listeners.add(listener);
    }

    public String getLoginUser() {
        return loginUser;
    }

    public TIMConversation getConversation(TIMConversationType type, String peer) {
        return new TIMConversation(type, peer);
    }

    /** sig is the imsig the stand-in server issued to id; the server refuses any other (403 → onError). */
    public void login(final String id, final String sig, final TIMCallBack cb) {
        worker.execute(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("id", id);
                body.addProperty("sig", sig);
                final String s = call("login", null, body).get("session").getAsString();
                MsgStore.open(context, id, userConfig.storage);
                // The user becomes the login user on the main thread, in the same step as onSuccess.
                post(() -> {
                    loginUser = id;
                    session = s;
                    Thread poller = new Thread(() -> poll(s), "im-poll");
                    poller.setDaemon(true);
                    poller.start();
                    cb.onSuccess();
                });
            } catch (IOException e) {
                fail(cb::onError, e);
            }
        });
    }

    public void logout(final TIMCallBack cb) {
        final String s = session;
        session = null;
        loginUser = "";
        worker.execute(() -> {
            try {
                if (s != null) {
                    JsonObject body = new JsonObject();
                    body.addProperty("session", s);
                    call("logout", null, body);
                }
                post(cb::onSuccess);
            } catch (IOException e) {
                fail(cb::onError, e);
            }
        });
    }

    private void fail(final BiConsumer<Integer, String> onError, Exception e) {
        final int code = e instanceof Failure ? ((Failure) e).code : 0;
        post(() -> onError.accept(code, String.valueOf(e.getMessage())));
    }

    private synchronized void post(Runnable r) {
        if (main == null) main = new Handler(Looper.getMainLooper());
        main.post(r);
    }

    /** Uploads the files of the elements, relays the message to peer and, if stored, keeps it under the relay's id. */
    void send(final String peer, final TIMMessage msg, final boolean store, final TIMValueCallBack<TIMMessage> cb) {
        final String s = session;
        msg.sender = loginUser;
        msg.to = peer;
        msg.self = true;
        msg.read = true;
        msg.online = !store;
        msg.nick = TIMFriendshipManager.getInstance().self.getNickName();
        if (store) MsgStore.get().put(msg.id, msg);
        worker.execute(() -> {
            try {
                if (s == null) throw new Failure(401, "not logged in");
                for (TIMElem e : msg.elems) e.upload(this, s);
                JsonObject body = new JsonObject();
                body.addProperty("session", s);
                body.addProperty("to", peer);
                body.add("msg", msg.body(true));
                JsonObject res = call("send", null, body);
                String old = msg.id;
                msg.id = res.get("id").getAsString();
                if (store) MsgStore.get().put(old, msg);
                post(() -> cb.onSuccess(msg));
            } catch (IOException | RuntimeException e) {
                // an element that can't be read or prepared fails the send, as a failed upload does
                fail(cb::onError, e);
            }
        });
    }

    /** POST /im/file with the bytes; returns the URL the file server serves them at. */
    String upload(String s, RequestBody bytes) throws IOException {
        return call("file", s, bytes).get("url").getAsString();
    }

    private void poll(String s) {
        while (s.equals(session)) {
            try {
                JsonObject res = call("poll", s, null);
                if (!s.equals(session)) return;
                if (res.get("kicked").getAsBoolean()) {
                    session = null;
                    loginUser = "";
                    post(() -> {
                        if (userConfig.userStatusListener != null) userConfig.userStatusListener.onForceOffline();
                    });
                    return;
                }
                final List<TIMMessage> list = new ArrayList<>();
                for (JsonElement e : res.getAsJsonArray("messages")) {
                    TIMMessage m = TIMMessage.fromJson(e.getAsJsonObject(), loginUser);
                    if (!m.online) MsgStore.get().put(m.id, m);
                    list.add(m);
                }
                if (!list.isEmpty()) {
                    post(() -> {
                        for (TIMMessageListener l : listeners) l.onNewMessages(list);
                    });
                }
            } catch (Failure e) {
                if (e.code == 401 && s.equals(session)) {
                    session = null;
                    loginUser = "";
                    return;
                }
            } catch (IOException | RuntimeException ignored) {
                // the server is away for a moment: try again
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One relay request: POST of body (JSON or bytes) or, without one, GET; session goes in the query when given. */
    private JsonObject call(String path, String s, Object body) throws IOException {
        HttpUrl.Builder url = HttpUrl.get(RELAY + path).newBuilder();
        if (s != null) url.addQueryParameter("session", s);
        Request.Builder request = new Request.Builder().url(url.build());
        if (body instanceof JsonObject) request.post(RequestBody.create(JSON, body.toString()));
        else if (body != null) request.post((RequestBody) body);
        try (Response response = client.newCall(request.build()).execute()) {
            String text = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                String desc = text;
                try {
                    desc = JsonParser.parseString(text).getAsJsonObject().get("error").getAsString();
                } catch (RuntimeException ignored) {
                }
                throw new Failure(response.code(), desc);
            }
            return JsonParser.parseString(text).getAsJsonObject();
        }
    }
}
