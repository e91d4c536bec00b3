/*
 * Holds one upload job for JobQueue and converts it to and from the JSON that JobQueue gzips into
 * its database. jobId and retryCount are not part of that JSON; JobQueue fills them from its row
 * id and count column.
 */
package com.brivanix.game.backend;

import com.brivanix.game.MyApplication;
import com.brivanix.game.util.NetUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保存在数据库里的任务数据，可与JSON互相转换
 */
public class JobData {
    public int mode;
    public int action;
    public String uri;
    public String body;
    public boolean newApi;
    public long jobId;
    public int retryCount;

    public String xnetId;

    /**
     * Every new instance, including one built by fromJson, tags itself with the current network;
     * fromJson replaces the tag when the stored JSON carries one.
     */
    public JobData() {
        xnetId = NetUtils.getNetworkTag(MyApplication.getAppContext());
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("mode", mode);
            json.put("action", action);
            json.put("uri", uri);
            json.put("body", body);
            json.put("newApi", newApi);
            json.put("xnet", xnetId);
        } catch (JSONException e) {
        }
        return json;
    }

    /**
     * Missing keys keep their defaults. On malformed input the fields read so far are kept and the
     * object is still returned, never null.
     */
    public static JobData fromJson(String json) {
        JobData data = new JobData();
        try {
            JSONObject jobj = new JSONObject(json);
            data.mode = jobj.optInt("mode");
            data.action = jobj.optInt("action");
            if (jobj.has("uri")) {
                data.uri = jobj.getString("uri");
            }
            if (jobj.has("body")) {
                data.body = jobj.getString("body");
            }
            if (jobj.has("newApi")) {
                data.newApi = jobj.getBoolean("newApi");
            }
            if (jobj.has("xnet")) {
                data.xnetId = jobj.getString("xnet");
            }
        } catch (JSONException e) {
        }
        return data;
    }

}
