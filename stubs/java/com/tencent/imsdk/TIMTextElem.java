/* Stand-in for the chat SDK (com.tencent.imsdk): a text element. */
package com.tencent.imsdk;

import com.google.gson.JsonObject;

public class TIMTextElem extends TIMElem {
    private String text = "";

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    JsonObject toJson() {
        JsonObject o = json("text");
        o.addProperty("text", text);
        return o;
    }
}
