/* Stand-in for the chat SDK (com.tencent.imsdk): a message, its elements and its place in the local store.
   Relayed as {"nick":…, "online":bool, "elems":[…]}; stored with id, from, to, time (s), read and seq around it. */
package com.tencent.imsdk;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TIMMessage {
    String id = UUID.randomUUID().toString();
    String sender = TIMManager.getInstance().getLoginUser();
    String to = "";
    String nick = "";
    long time = System.currentTimeMillis() / 1000;
    long seq;
    boolean self = true;
    boolean read = true;
    boolean online;
    final List<TIMElem> elems = new ArrayList<>();

    public long getElementCount() {
        return elems.size();
    }

    public TIMElem getElement(int i) {
        return elems.get(i);
    }

    public int addElement(TIMElem elem) {
        elems.add(elem);
        return 0;
    }

    public String getSender() {
        return sender;
    }

    public String getMsgId() {
        return id;
    }

    public long timestamp() {
        return time;
    }

    public boolean isSelf() {
        return self;
    }

    public TIMUserProfile getSenderProfile() {
        TIMUserProfile profile = new TIMUserProfile();
        profile.nickName = nick;
        return profile;
    }

    public TIMGroupReceiveMessageOpt getRecvFlag() {
        return TIMGroupReceiveMessageOpt.ReceiveAndNotify;
    }

    /** What com.tencent.imcore.MsgExt works on: the message itself. */
    public TIMMessage getMsg() {
        return this;
    }

    /** The relayed part; local file paths stay on this device. */
    JsonObject body(boolean relay) {
        JsonObject o = new JsonObject();
        o.addProperty("nick", nick);
        o.addProperty("online", online);
        JsonArray list = new JsonArray();
        for (TIMElem e : elems) {
            JsonObject j = e.toJson();
            if (relay) j.remove("path");
            list.add(j);
        }
        o.add("elems", list);
        return o;
    }

    JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("from", sender);
        o.addProperty("to", to);
        o.addProperty("time", time);
        o.addProperty("read", read);
        o.add("msg", body(false));
        return o;
    }

    /** A stored record or a message handed out by /im/poll; me is the logged-in user. */
    static TIMMessage fromJson(JsonObject o, String me) {
        TIMMessage m = new TIMMessage();
        m.id = o.get("id").getAsString();
        m.sender = o.get("from").getAsString();
        m.to = o.get("to").getAsString();
        m.time = o.get("time").getAsLong();
        m.self = m.sender.equals(me);
        m.read = o.has("read") && o.get("read").getAsBoolean();
        m.seq = o.has("seq") ? o.get("seq").getAsLong() : 0;
        JsonObject body = o.getAsJsonObject("msg");
        m.nick = body.has("nick") ? body.get("nick").getAsString() : "";
        m.online = body.has("online") && body.get("online").getAsBoolean();
        for (JsonElement e : body.getAsJsonArray("elems")) {
            TIMElem elem = TIMElem.fromJson(e.getAsJsonObject());
            if (elem != null) m.elems.add(elem);
        }
        return m;
    }
}
