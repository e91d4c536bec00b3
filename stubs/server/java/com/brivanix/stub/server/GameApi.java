/*
 * Serves every request under one object lock; apart from login, catalogue, ranks and public
 * profiles, routes need X-UserId plus that user's cookie in X-CK. A uid is given on the first
 * login of each type and code, and total points sit in the profile object beside the derived dan.
 * A random match waits, releasing the lock, until a request for the same game pairs it, a cancel
 * removes it or matchWait ends, then on timeout takes a random other user. Each match seeds the
 * game in both players' scores and puts each at the head of the other's history.
 */
package com.brivanix.stub.server;

// Stand-in for the game API on api.gameserver.example (the app's ApiService): users, profiles, friends,
// matching, ranks, play time, the games catalogue and the chat key; state in memory.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class GameApi {
    /** Points per rank step ("dan"); ranks run 0..39 (8 tiers of 5). */
    static final int DAN_POINTS = 100, MAX_DAN = 39, K = 32;

    static final class User {
        final String uid, code, cookie = token(), imsig = token();
        final int type;
        final JsonObject p = new JsonObject();
        final Map<Integer, Long> scores = new HashMap<>();
        final Map<String, String> friends = new LinkedHashMap<>(); // uid -> memo or null
        final LinkedList<Object[]> history = new LinkedList<>(); // {peer uid, time ms}, newest first

        User(String uid, int type, String code) {
            this.uid = uid;
            this.type = type;
            this.code = code;
            p.addProperty("id", uid);
            p.add("ps", new JsonArray());
            p.addProperty("gd", 0);
            setPoints(this, 0);
        }

        long points() {
            return p.get("sc").getAsLong();
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> logins = new HashMap<>(); // "type:code"
    private final Map<Integer, List<String>> waiting = new HashMap<>(); // game id -> uids waiting for a peer
    private final Map<String, String[]> paired = new HashMap<>(); // waiting uid -> {peer uid, rid}
    private final Map<String, String> invites = new HashMap<>(); // "gi:from:to" -> rid
    private long matchWait = 3000;
    private int nextUid = 10001, nextRid = 1;

    static String token() {
        return new BigInteger(96, StubServer.RND).toString(36);
    }

    synchronized void setMatchWait(long ms) {
        matchWait = ms;
    }

    synchronized User byImid(String imid) {
        return imid == null ? null : users.get(imid.startsWith("y") ? imid.substring(1) : imid);
    }

    synchronized Object handle(StubServer.Req r) throws Exception {
        switch (r.method + " " + r.path) {
            case "POST /v1/game/users":
                return login(r.json());
            case "GET /v1/game/show":
                return games(r.i("page", 0), r.i("pageSize", 30), r.i("type", 0));
            case "GET /v1/game/rank":
                return rank(r.i("offset", 0), r.i("limit", 20), r.i("gi", 0));
            case "GET /v1/game/users/profile": {
                User u = users.get(r.q.get("uid"));
                if (u == null) {
                    throw new StubServer.Fail(404, "no such user");
                }
                JsonObject p = u.p.deepCopy();
                p.addProperty("i", key(str(u.p, "nick"))); // the sort key of the name, as a friend entry has it
                return p;
            }
        }
        User me = users.get(r.header("X-UserId"));
        if (me == null || !me.cookie.equals(r.header("X-CK"))) {
            throw new StubServer.Fail(401, "not logged in");
        }
        JsonObject in = r.json(), out = new JsonObject();
        switch (r.method + " " + r.path) {
            case "PUT /v1/game/users/profile":
                for (String k : new String[]{"bday", "nick", "sg", "avurl", "ps", "tag", "gd"}) {
                    if (in.has(k)) {
                        me.p.add(k, in.get(k));
                    }
                }
                return out;
            case "GET /v1/game/im/key":
                out.addProperty("imid", "y" + me.uid);
                out.addProperty("imsig", me.imsig);
                return out;
            case "POST /v1/game/play": {
                long s = Math.max(0, in.has("time") ? in.get("time").getAsLong() / 60 : 0); // a point a minute
                int gi = in.has("gi") ? in.get("gi").getAsInt() : 0;
                me.scores.merge(gi, s, Long::sum);
                JsonObject pi = pointsInfo(me.points(), s);
                setPoints(me, me.points() + s);
                return pi;
            }
            case "POST /v1/game/users/match":
                return match(me, in.has("gi") ? in.get("gi").getAsInt() : 0, str(in, "auid"));
            case "POST /v1/game/users/match/cancel":
                cancel(me, in.has("gi") ? in.get("gi").getAsInt() : 0);
                return out;
            case "GET /v1/game/users/match/history": {
                JsonArray a = new JsonArray();
                for (Object[] h : me.history) {
                    JsonObject p = users.get((String) h[0]).p.deepCopy();
                    p.addProperty("t", (Long) h[1]);
                    a.add(p);
                }
                out.add("data", a);
                return out;
            }
            case "GET /v1/game/users/find": {
                List<User> found = new ArrayList<>();
                for (User u : users.values()) {
                    if (u != me && (r.i("gd", -1) < 0 || u.p.get("gd").getAsInt() == r.i("gd", -1))) { // -1: any gender
                        found.add(u);
                    }
                }
                if (!found.isEmpty()) {
                    out.add("data", found.get(StubServer.RND.nextInt(found.size())).p.deepCopy());
                }
                return out;
            }
            case "GET /v1/game/users/friends": {
                JsonArray fs = new JsonArray();
                for (Map.Entry<String, String> f : me.friends.entrySet()) {
                    User u = users.get(f.getKey());
                    JsonObject c = friend(u, f.getValue());
                    c.addProperty("a", str(u.p, "avurl"));
                    c.addProperty("g", u.p.get("gd").getAsInt());
                    c.addProperty("mi", f.getValue() != null ? 1 : 0);
                    fs.add(c);
                }
                out.add("fs", fs);
                out.addProperty("n", fs.size());
                out.addProperty("size", fs.size());
                return out;
            }
            case "PUT /v1/game/users/friends": {
                User u = users.get(str(in, "u"));
                if (u == null || u == me) {
                    throw new StubServer.Fail(404, "no such user");
                }
                if (!me.friends.containsKey(u.uid)) {
                    me.friends.put(u.uid, null);
                }
                return friend(u, me.friends.get(u.uid));
            }
            case "DELETE /v1/game/users/friends":
                me.friends.remove(str(in, "u"));
                return out;
            case "POST /v1/game/users/friends/memo": {
                User u = users.get(str(in, "u"));
                if (u == null || !me.friends.containsKey(u.uid)) {
                    throw new StubServer.Fail(404, "not a friend");
                }
                String memo = str(in, "m");
                me.friends.put(u.uid, memo == null || memo.isEmpty() ? null : memo);
                return friend(u, me.friends.get(u.uid));
            }
            default:
                throw new StubServer.Fail(404, "no such path");
        }
    }

    private JsonObject login(JsonObject in) {
        String code = str(in, "code");
        int type = in.has("type") ? in.get("type").getAsInt() : 0;
        if (code == null || code.isEmpty()) {
            throw new StubServer.Fail(400, "code missing");
        }
        User u = logins.get(type + ":" + code);
        if (u == null) {
            u = new User(String.valueOf(nextUid++), type, code);
            users.put(u.uid, u);
            logins.put(type + ":" + code, u);
        }
        JsonObject o = new JsonObject();
        o.addProperty("uid", u.uid);
        o.addProperty("type", u.type);
        o.add("p", u.p.deepCopy());
        o.addProperty("cookie", u.cookie);
        o.addProperty("code", u.code);
        o.addProperty("imid", "y" + u.uid);
        o.addProperty("imsig", u.imsig);
        return o;
    }

    /** type 0: every game (the grid); type 2: the two-player games (chat invitations, rank picker). */
    private JsonObject games(int page, int size, int type) throws Exception {
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject g : StubServer.games()) {
            if (type != 2 || g.get("fight").getAsBoolean()) {
                all.add(g);
            }
        }
        JsonArray gs = new JsonArray();
        for (int i = Math.max(0, page * size); i < Math.min(all.size(), (page + 1) * size); i++) {
            JsonObject g = all.get(i).deepCopy();
            int played = 0;
            for (User u : users.values()) {
                played += u.scores.containsKey(g.get("id").getAsInt()) ? 1 : 0;
            }
            g.addProperty("users", played);
            gs.add(g);
        }
        JsonObject o = new JsonObject();
        o.add("gs", gs);
        o.addProperty("hasMore", (page + 1) * size < all.size());
        return o;
    }

    /** gi 0: everyone by total points; else the players of game gi by that game's points. */
    private JsonObject rank(int offset, int limit, final int gi) {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) {
            if (gi == 0 || u.scores.containsKey(gi)) {
                list.add(u);
            }
        }
        list.sort((a, b) -> {
            int c = Long.compare(score(b, gi), score(a, gi));
            return c != 0 ? c : a.uid.compareTo(b.uid);
        });
        JsonArray data = new JsonArray();
        for (int i = Math.max(0, offset); i < Math.min(list.size(), offset + limit); i++) {
            JsonObject p = list.get(i).p.deepCopy();
            p.addProperty("sc", score(list.get(i), gi));
            p.addProperty("dan", dan(score(list.get(i), gi)));
            data.add(p);
        }
        JsonObject o = new JsonObject();
        o.addProperty("hasMore", offset + limit < list.size());
        o.add("data", data);
        return o;
    }

    private static long score(User u, int gi) {
        return gi == 0 ? u.points() : u.scores.get(gi);
    }

    /**
     * A named peer (auid) answers at once, with the rid of the peer's own request to us if there is one.
     * Otherwise a player waiting for the same game is taken, or we wait matchWait ms for one, and then
     * fall back to another known user. No peer: {} (no "p").
     */
    private JsonObject match(User me, int gi, String auid) throws InterruptedException {
        User peer;
        String rid;
        if (auid != null && !auid.isEmpty()) {
            peer = users.get(auid);
            if (peer == null || peer == me) {
                return new JsonObject();
            }
            rid = invites.remove(gi + ":" + auid + ":" + me.uid);
            if (rid == null) {
                invites.put(gi + ":" + me.uid + ":" + auid, rid = "r" + nextRid++);
            }
        } else {
            cancel(me, gi);
            List<String> q = waiting.computeIfAbsent(gi, k -> new ArrayList<>());
            if (!q.isEmpty()) {
                peer = users.get(q.remove(0));
                paired.put(peer.uid, new String[]{me.uid, rid = "r" + nextRid++});
                notifyAll();
            } else {
                q.add(me.uid);
                long end = System.currentTimeMillis() + matchWait;
                for (long left = matchWait; q.contains(me.uid) && left > 0; left = end - System.currentTimeMillis()) {
                    wait(left);
                }
                String[] pr = paired.remove(me.uid);
                if (pr != null) { // the peer's request recorded the match
                    return matchInfo(me, users.get(pr[0]), pr[1]);
                }
                if (!q.remove(me.uid)) { // cancelled
                    return new JsonObject();
                }
                List<User> others = new ArrayList<>(users.values());
                others.remove(me);
                if (others.isEmpty()) {
                    return new JsonObject();
                }
                peer = others.get(StubServer.RND.nextInt(others.size()));
                rid = "r" + nextRid++;
            }
        }
        for (User[] ab : new User[][]{{me, peer}, {peer, me}}) {
            ab[0].scores.putIfAbsent(gi, 0L);
            for (Iterator<Object[]> it = ab[0].history.iterator(); it.hasNext(); ) {
                if (it.next()[0].equals(ab[1].uid)) {
                    it.remove();
                }
            }
            ab[0].history.addFirst(new Object[]{ab[1].uid, System.currentTimeMillis()});
        }
        return matchInfo(me, peer, rid);
    }

    private void cancel(User me, int gi) {
        List<String> q = waiting.get(gi);
        if (q != null) {
            q.remove(me.uid);
        }
        invites.keySet().removeIf(k -> k.startsWith(gi + ":" + me.uid + ":"));
        notifyAll();
    }

    /** calc: what a win, a loss and a draw against this peer would give (Elo-like, from both players' points). */
    private JsonObject matchInfo(User me, User peer, String rid) {
        long p = me.points();
        double e = 1 / (1 + Math.pow(10, (peer.points() - p) / 400.0));
        JsonArray calc = new JsonArray();
        calc.add(pointsInfo(p, Math.max(1, Math.round(K * (1 - e)))));
        calc.add(pointsInfo(p, -Math.min(p, Math.round(K * e))));
        calc.add(pointsInfo(p, Math.max(-p, Math.round(K * (0.5 - e)))));
        JsonObject o = new JsonObject();
        o.addProperty("rid", rid);
        o.addProperty("server", "api.gameserver.example:443");
        o.add("calc", calc);
        o.add("p", peer.p.deepCopy());
        return o;
    }

    /** PointsInfo: s points added to base, d the rank and p the percent within that rank afterwards. */
    private static JsonObject pointsInfo(long base, long s) {
        JsonObject o = new JsonObject();
        int d = dan(base + s);
        o.addProperty("p", d == MAX_DAN ? 100 : (int) ((base + s) % DAN_POINTS * 100 / DAN_POINTS));
        o.addProperty("d", d);
        o.addProperty("s", s);
        return o;
    }

    static int dan(long points) {
        return (int) Math.min(MAX_DAN, Math.max(0, points) / DAN_POINTS);
    }

    static void setPoints(User u, long points) {
        u.p.addProperty("sc", points);
        u.p.addProperty("dan", dan(points));
    }

    /** FriendInfo / Contact core: u, m (the memo, else the nickname) and i, the sort key of that name. */
    private static JsonObject friend(User u, String memo) {
        String name = memo != null ? memo : str(u.p, "nick");
        JsonObject o = new JsonObject();
        o.addProperty("u", u.uid);
        o.addProperty("m", name);
        o.addProperty("i", key(name));
        return o;
    }

    static String key(String name) {
        return name == null || name.isEmpty() ? "#" : name.toUpperCase(Locale.ROOT);
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
