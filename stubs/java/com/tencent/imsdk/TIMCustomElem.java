/* Stand-in for the chat SDK (com.tencent.imsdk): a custom element, a description plus bytes (base64 in the relayed JSON). */
package com.tencent.imsdk;

import android.util.Base64;

import com.google.gson.JsonObject;

public class TIMCustomElem extends TIMElem {
    private String desc = "";
    private byte[] data = new byte[0];

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    JsonObject toJson() {
        JsonObject o = json("custom");
        o.addProperty("desc", desc);
        o.addProperty("data", Base64.encodeToString(data, Base64.NO_WRAP));
        return o;
    }
}
