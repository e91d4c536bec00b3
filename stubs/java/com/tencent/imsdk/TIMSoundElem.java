/* Stand-in for the chat SDK (com.tencent.imsdk): a sound element; sending uploads the file and keeps its URL. */
package com.tencent.imsdk;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

import okhttp3.RequestBody;

public class TIMSoundElem extends TIMElem {
    private String path = "";
    private long duration;
    String url;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path == null ? "" : path;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    void upload(TIMManager manager, String session) throws IOException {
        if (url == null) url = manager.upload(session, RequestBody.create(null, new File(path)));
    }

    @Override
    JsonObject toJson() {
        JsonObject o = json("sound");
        o.addProperty("path", path);
        o.addProperty("duration", duration);
        o.addProperty("url", url);
        return o;
    }
}
