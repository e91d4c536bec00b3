/*
 * Tracks an event whose label is a JSON object holding the game's name under "name" and the given
 * id under "id"; a JSONException is only printed and nothing is tracked.
 */
package com.brivanix.game.backend;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 点击事件日志帮助类
 */
public class EventHelper {

    public static void trackNamedEvent(Context context,
                                       String event, String gameMd5, String gameName) {
        try {
            JSONObject extra = new JSONObject();
            extra.put("name", gameName);
            extra.put("id", gameMd5);
            EventFlow.trackEventWithLabel(context, event, extra.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
