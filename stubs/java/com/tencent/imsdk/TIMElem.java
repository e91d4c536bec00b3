/* Stand-in for the chat SDK (com.tencent.imsdk): base of a message's elements; each serialises itself into the relayed message JSON. */
package com.tencent.imsdk;

import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

public abstract class TIMElem {

    abstract JsonObject toJson();

    /** Uploads the local file the element points at, if any, and keeps its URL. */
    void upload(TIMManager manager, String session) throws IOException {
    }

    static JsonObject json(String type) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        return o;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static TIMElem fromJson(JsonObject o) {
        switch (str(o, "type")) {
            case "text":
                TIMTextElem text = new TIMTextElem();
                text.setText(str(o, "text"));
                return text;
            case "custom":
                TIMCustomElem custom = new TIMCustomElem();
                custom.setDesc(str(o, "desc"));
                custom.setData(Base64.decode(str(o, "data"), Base64.NO_WRAP));
                return custom;
            case "image":
                TIMImageElem image = new TIMImageElem();
                image.setPath(str(o, "path"));
                for (JsonElement e : o.getAsJsonArray("images")) {
                    image.images.add(new TIMImage(e.getAsString()));
                }
                return image;
            case "sound":
                TIMSoundElem sound = new TIMSoundElem();
                sound.setPath(str(o, "path"));
                sound.setDuration(o.get("duration").getAsLong());
                sound.url = str(o, "url");
                return sound;
            case "file":
                TIMFileElem file = new TIMFileElem();
                file.setPath(str(o, "path"));
                file.setFileName(str(o, "name"));
                file.url = str(o, "url");
                return file;
        }
        return null;
    }
}
