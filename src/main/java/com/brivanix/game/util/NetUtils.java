package com.brivanix.game.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brivanix.game.MyApplication;

import java.util.Locale;

/**
 * Connectivity checks on the active network.
 */
public class NetUtils {

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * The active network's type in lower case, e.g. "wifi" or "mobile", or "" when offline. Never
     * null, since it is sent as a request header value.
     */
    public static String getNetworkTag(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected() || info.getTypeName() == null) {
            return "";
        }
        return info.getTypeName().toLowerCase(Locale.US);
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork(MyApplication.getAppContext());
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
