/* Stand-in part of the chat SDK (com.tencent.imsdk): the logged-in user's local message store, kept as a JSON array in
   files/imsdk/<user>.json. With storage disabled (or nobody logged in) nothing is kept. Newest first = by time, then by seq. */
package com.tencent.imsdk;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MsgStore {
    private static MsgStore current = new MsgStore("", null);

    private final String me;
    private final File file;
    private final List<JsonObject> records = new ArrayList<>();
    private long seq;

    private static final Comparator<JsonObject> NEWEST_FIRST = new Comparator<JsonObject>() {
        @Override
        public int compare(JsonObject a, JsonObject b) {
            int c = Long.compare(b.get("time").getAsLong(), a.get("time").getAsLong());
            return c != 0 ? c : Long.compare(b.get("seq").getAsLong(), a.get("seq").getAsLong());
        }
    };

    private MsgStore(String me, File file) {
        this.me = me;
        this.file = file;
        if (file != null && file.exists()) {
            try (Reader in = new FileReader(file)) {
                for (JsonElement e : JsonParser.parseReader(in).getAsJsonArray()) {
                    records.add(e.getAsJsonObject());
                    seq = Math.max(seq, e.getAsJsonObject().get("seq").getAsLong());
                }
            } catch (IOException | RuntimeException ignored) {
                records.clear();
            }
        }
    }

    static synchronized void open(Context context, String me, boolean storage) {
        current = new MsgStore(me, storage ? new File(context.getFilesDir(), "imsdk/" + me + ".json") : null);
    }

    public static synchronized MsgStore get() {
        return current;
    }

    private String peerOf(JsonObject o) {
        String from = o.get("from").getAsString();
        return from.equals(me) ? o.get("to").getAsString() : from;
    }

    private int indexOf(String id) {
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).get("id").getAsString().equals(id)) return i;
        }
        return -1;
    }

    private void save() {
        file.getParentFile().mkdirs();
        JsonArray array = new JsonArray();
        for (JsonObject o : records) array.add(o);
        try (Writer out = new FileWriter(file)) {
            out.write(array.toString());
        } catch (IOException ignored) {
        }
    }

    /** Adds the message, or replaces the record with the same id (old) keeping its place. */
    synchronized void put(String old, TIMMessage m) {
        if (file == null) return;
        JsonObject o = m.toJson();
        int i = indexOf(old);
        m.seq = i >= 0 ? records.get(i).get("seq").getAsLong() : ++seq;
        o.addProperty("seq", m.seq);
        if (i >= 0) records.set(i, o);
        else if (old.equals(m.id)) records.add(o);
        else return;
        save();
    }

    /** saveMessage: the message is kept in the conversation with peer as sent by sender. */
    public synchronized void save(String peer, TIMMessage m, String sender, boolean read) {
        m.sender = sender;
        m.self = sender.equals(me);
        m.to = m.self ? peer : me;
        m.read = read;
        put(m.id, m);
    }

    /** Messages with peer newest first, older than after (if given), at most count. */
    public synchronized List<TIMMessage> list(String peer, TIMMessage after, long count) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject o : records) {
            if (!peerOf(o).equals(peer)) continue;
            long t = o.get("time").getAsLong();
            if (after == null || t < after.time || t == after.time && o.get("seq").getAsLong() < after.seq) found.add(o);
        }
        Collections.sort(found, NEWEST_FIRST);
        List<TIMMessage> result = new ArrayList<>();
        for (int i = 0; i < found.size() && i < count; i++) result.add(TIMMessage.fromJson(found.get(i), me));
        return result;
    }

    /** Peers with stored messages, the latest conversation first. */
    public synchronized List<String> peers() {
        List<JsonObject> sorted = new ArrayList<>(records);
        Collections.sort(sorted, NEWEST_FIRST);
        Set<String> peers = new LinkedHashSet<>();
        for (JsonObject o : sorted) peers.add(peerOf(o));
        return new ArrayList<>(peers);
    }

    public synchronized long unread(String peer) {
        long n = 0;
        for (JsonObject o : records) {
            if (peerOf(o).equals(peer) && !o.get("read").getAsBoolean()) n++;
        }
        return n;
    }

    public boolean isRead(TIMMessage m) {
        return m.read;
    }

    public synchronized void setRead(TIMMessage m) {
        m.read = true;
        int i = indexOf(m.id);
        if (i < 0) return;
        records.get(i).addProperty("read", true);
        save();
    }

    public synchronized void remove(TIMMessage m) {
        int i = indexOf(m.id);
        if (i < 0) return;
        records.remove(i);
        save();
    }

    public synchronized void removePeer(String peer) {
        for (int i = records.size() - 1; i >= 0; i--) {
            if (peerOf(records.get(i)).equals(peer)) records.remove(i);
        }
        if (file != null) save();
    }
}
