/*
 * Keeps server-sent string parameters in the "online_params" preferences and serves them with
 * defaults. fetchParams asks the boot-info endpoint for changes since the last stored version.
 * saveParams replaces the whole stored set with the returned one and records its version and the
 * app version 8 it was fetched under. Readers such as getVoipSetting see the old values until a
 * fetch succeeds.
 */
package com.brivanix.game.backend;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivanix.game.MyApplication;
import com.brivanix.game.network.MatchApi;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Online Params
 */
public class OnlineParams {

    /**
     * Stored keys carry the "onl_" prefix; a key never received returns defaultValue.
     */
    public static String getParam(String key, String defaultValue) {
        final SharedPreferences prefs = MyApplication.getAppContext()
                .getSharedPreferences("online_params", Context.MODE_PRIVATE);
        return prefs.getString("onl_" + key, defaultValue);
    }

    private static int getLastVersion() {
        final SharedPreferences prefs = MyApplication.getAppContext()
                .getSharedPreferences("online_params", Context.MODE_PRIVATE);
        return prefs.getInt("last_version", 0);
    }

    private static int getLastAppVersion() {
        final SharedPreferences prefs = MyApplication.getAppContext()
                .getSharedPreferences("online_params", Context.MODE_PRIVATE);
        return prefs.getInt("last_app_version", 0);
    }

    public static void fetchParams() {
        int lastVersion = getLastVersion();
        // refresh if app version updated
        if (8 != getLastAppVersion()) {
            // A stored app version other than 8, including the 0 read when none is stored, makes
            // the request as if no params version were stored.
            lastVersion = 0;
        }
        // The request runs on the io scheduler. Errors are ignored, so the stored params stay
        // unchanged.
        MatchApi.api.getBootInfo(lastVersion)
                .subscribeOn(Schedulers.io())
                .subscribe(new DisposableObserver<ResponseBody>() {
                    @Override
                    public void onNext(ResponseBody value) {
                        parseBody(value);
                    }

                    @Override public void onError(Throwable e) {
                    }

                    @Override public void onComplete() {
                    }


                    public void parseBody(ResponseBody responseBody) {
                        try {
                            // An unreadable body or bad JSON leaves the stored params as they
                            // were.
                            saveParams(responseBody.string());
                        } catch (IOException e) {
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Does nothing when "ol" or its "data" object is missing. A missing "v" throws before apply,
     * so nothing is written.
     */
    private static void saveParams(String result) throws JSONException {
        JSONObject json = new JSONObject(result);

        if (json.has("ol")) {
            SharedPreferences prefs = MyApplication.getAppContext()
                    .getSharedPreferences("online_params", Context.MODE_PRIVATE);

            JSONObject ol = json.getJSONObject("ol");
            SharedPreferences.Editor editor = prefs.edit();
            JSONObject data = ol.optJSONObject("data");
            if (data == null) {
                return;
            }

            // remove old params
            editor.clear();
            // Clearing first drops keys absent from the new data; the two version entries are
            // written again below.
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Every value is stored as a string, because optString turns numbers and booleans
                // into text: 3 becomes "3".
                editor.putString("onl_" + key, data.optString(key));
            }
            editor.putInt("last_version", ol.getInt("v"));
            editor.putInt("last_app_version", 8);
            editor.apply();
        }
    }

    /**
     * Defaults to "close" when the server never sent a voip value.
     */
    public static String getVoipSetting() {
        return OnlineParams.getParam("voip", "close");
    }

}
