package com.brivanix.game.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request body held as a JSON object; toString gives its text.
 */
public class JsonBody extends JSONObject {

    public JsonBody(String json) throws JSONException {
        super(json);
    }
}
