package com.brivanix.game.chat;

import com.brivanix.game.TestSupport;
import com.brivanix.game.data.user.UserProfile;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

/**
 * A second user on a device of its own: logs in, sets its profile and talks through the chat relay
 * by raw HTTP to the stand-in server, sending what its app's chat SDK would send.
 */
final class Peer {
    private static final String API = "https://api.gameserver.example";
    final String uid;
    final String nick;
    private final String cookie;
    private final String session;
    private final List<JsonObject> inbox = new ArrayList<>();

    Peer(String nick, int gender) {
        JsonObject me = call("POST", "/v1/game/users", "{\"type\":6,\"code\":\"peer-" + UUID.randomUUID() + "\"}");
        uid = me.get("uid").getAsString();
        cookie = me.get("cookie").getAsString();
        this.nick = nick;
        JsonObject p = new JsonObject();
        p.addProperty("nick", nick);
        p.addProperty("gd", gender);
        call("PUT", "/v1/game/users/profile", p.toString());
        JsonObject login = new JsonObject();
        login.addProperty("id", "y" + uid);
        login.addProperty("sig", me.get("imsig").getAsString());
        session = call("POST", "/im/login", login.toString()).get("session").getAsString();
    }

    /** The profile as the server hands it to the app. */
    UserProfile profile() {
        return new Gson().fromJson(call("GET", "/v1/game/users/profile?uid=" + uid, null), UserProfile.class);
    }

    void rename(String nick) {
        call("PUT", "/v1/game/users/profile", "{\"nick\":\"" + nick + "\"}");
    }

    /** Asks for a match with the user (a named peer is answered at once and goes into both histories). */
    void match(String userId, int gameId) {
        call("POST", "/v1/game/users/match", "{\"gi\":" + gameId + ",\"auid\":\"" + userId + "\"}");
    }

    /** Relays elements to the user; online ones are not stored (an invitation's answer). Returns the relay's id. */
    String send(String userId, boolean online, JsonObject... elems) {
        JsonObject msg = new JsonObject();
        msg.addProperty("nick", nick);
        msg.addProperty("online", online);
        JsonArray list = new JsonArray();
        for (JsonObject e : elems) {
            list.add(e);
        }
        msg.add("elems", list);
        JsonObject body = new JsonObject();
        body.addProperty("session", session);
        body.addProperty("to", "y" + userId);
        body.add("msg", msg);
        return call("POST", "/im/send", body.toString()).get("id").getAsString();
    }

    static JsonObject text(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "text");
        o.addProperty("text", text);
        return o;
    }

    /** A game card as the app's IMGameItem: status 0 with no msgId invites; else it answers the card msgId. */
    static JsonObject game(JsonObject info, String msgId, int status) {
        JsonObject item = new JsonObject();
        item.add("info", info);
        item.addProperty("msgId", msgId);
        item.addProperty("status", status);
        JsonObject o = new JsonObject();
        o.addProperty("type", "custom");
        o.addProperty("desc", "game_info");
        o.addProperty("data", Base64.getEncoder().encodeToString(item.toString().getBytes(StandardCharsets.UTF_8)));
        return o;
    }

    /** The item a relayed game card carries. */
    static JsonObject gameItem(JsonObject message) {
        JsonObject e = message.getAsJsonObject("msg").getAsJsonArray("elems").get(0).getAsJsonObject();
        return JsonParser.parseString(new String(Base64.getDecoder().decode(e.get("data").getAsString()),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The next message relayed to this user, while the app's main looper runs. */
    JsonObject receive() {
        TestSupport.await("a message to " + nick, () -> {
            for (JsonElement e : call("GET", "/im/poll?session=" + session, null).getAsJsonArray("messages")) {
                inbox.add(e.getAsJsonObject());
            }
            return !inbox.isEmpty();
        });
        return inbox.remove(0);
    }


    private JsonObject call(String method, String path, String body) {
        return JsonParser.parseString(cookie == null ? TestSupport.http(method, API + path, body)
                : TestSupport.asUser(uid, cookie, method, path, body)).getAsJsonObject();
    }
}
