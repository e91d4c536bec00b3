/*
 * Keeps its state in three maps behind synchronized methods: sessions ties a session to its id,
 * live holds the newest session per id, and inbox queues messages per receiver. A session that is
 * no longer current in live can't send, and its next poll reports kicked and drops it. A poll by
 * the current session empties that receiver's queue.
 */
package com.brivanix.stub.server;

// Stand-in for the chat service behind the chat SDK: /im/login, /im/logout, /im/send, /im/poll on
// api.gameserver.example. Messages wait per receiver until polled; a new login ends the older session.

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class ChatRelay {
    private final GameApi api;
    private final Map<String, String> sessions = new HashMap<>(); // session -> imid
    private final Map<String, String> live = new HashMap<>(); // imid -> its newest session
    private final Map<String, List<JsonObject>> inbox = new HashMap<>(); // imid -> messages not yet polled
    volatile long shift; // seconds added to the time stamped on a message (/_admin/clock)

    ChatRelay(GameApi api) {
        this.api = api;
    }

    synchronized String imidOf(String session) {
        String imid = sessions.get(session);
        return imid != null && session.equals(live.get(imid)) ? imid : null;
    }

    synchronized Object handle(StubServer.Req r) {
        JsonObject in = "GET".equals(r.method) ? new JsonObject() : r.json(), out = new JsonObject();
        switch (r.path) {
            case "/im/login": {
                String id = GameApi.str(in, "id");
                GameApi.User u = api.byImid(id);
                if (u == null || !("y" + u.uid).equals(id) || !u.imsig.equals(GameApi.str(in, "sig"))) {
                    throw new StubServer.Fail(403, "bad id or sig");
                }
                String s = UUID.randomUUID().toString();
                sessions.put(s, id);
                live.put(id, s); // an older session of this id now polls "kicked"
                out.addProperty("session", s);
                return out;
            }
            case "/im/logout": {
                String s = GameApi.str(in, "session");
                String imid = sessions.remove(s);
                if (imid != null && s.equals(live.get(imid))) {
                    live.remove(imid);
                }
                return out;
            }
            case "/im/send": {
                String from = imidOf(GameApi.str(in, "session"));
                String to = GameApi.str(in, "to");
                if (from == null) {
                    throw new StubServer.Fail(401, "no such session");
                }
                if (to == null) {
                    throw new StubServer.Fail(400, "no receiver");
                }
                JsonObject m = new JsonObject();
                m.addProperty("id", UUID.randomUUID().toString());
                m.addProperty("from", from);
                m.addProperty("to", to);
                m.addProperty("time", System.currentTimeMillis() / 1000 + shift);
                m.add("msg", in.get("msg"));
                inbox.computeIfAbsent(to, k -> new ArrayList<>()).add(m);
                out.add("id", m.get("id"));
                out.add("time", m.get("time"));
                return out;
            }
            case "/im/poll": {
                String s = r.q.get("session");
                String imid = sessions.get(s);
                if (imid == null) {
                    throw new StubServer.Fail(401, "no such session");
                }
                JsonArray messages = new JsonArray();
                boolean kicked = !s.equals(live.get(imid));
                if (kicked) {
                    sessions.remove(s);
                } else {
                    List<JsonObject> list = inbox.remove(imid);
                    if (list != null) {
                        list.forEach(messages::add);
                    }
                }
                out.addProperty("kicked", kicked);
                out.add("messages", messages);
                return out;
            }
            default:
                throw new StubServer.Fail(404, "no such path");
        }
    }
}
