/* Stand-in for the chat SDK (com.tencent.imsdk): a file element; sending uploads the file and keeps its URL. */
package com.tencent.imsdk;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

import okhttp3.RequestBody;

public class TIMFileElem extends TIMElem {
    private String path = "";
    private String fileName = "";
    String url;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path == null ? "" : path;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    void upload(TIMManager manager, String session) throws IOException {
        if (url == null) url = manager.upload(session, RequestBody.create(null, new File(path)));
    }

    @Override
    JsonObject toJson() {
        JsonObject o = json("file");
        o.addProperty("path", path);
        o.addProperty("name", fileName);
        o.addProperty("url", url);
        return o;
    }
}
