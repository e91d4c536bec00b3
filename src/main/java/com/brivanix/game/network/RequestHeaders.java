/*
 * OkHttp interceptor that stamps each outgoing request with device, app, network, time, user and
 * locale headers before passing it on. The Android ID is looked up lazily and cached in a static
 * field, and the locale tag is recomputed on each call. addHeaders writes the same header set onto
 * a builder the caller supplies, so the two header lists must be changed together.
 */
package com.brivanix.game.network;

import android.content.Context;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.brivanix.game.MyApplication;
import com.brivanix.game.data.user.UserInfo;
import com.brivanix.game.util.DeviceInfo;
import com.brivanix.game.util.DeviceUtils;
import com.brivanix.game.util.NetUtils;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RequestHeaders implements Interceptor {

    private static String androidId;

    private static String localeTag;

    private static void loadAndroidId() {
        // Only a non-null result is cached. If the lookup throws or returns null, androidId stays
        // null, the next request tries again, and X-AID is left out until then.
        if (androidId == null) {
            try {
                Context applicationContext = MyApplication.getAppContext();
                // Runs with the application context before the ID is read, on each attempt until
                // androidId is set.
                DeviceUtils.init(applicationContext);
                androidId = Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        loadAndroidId();
        Context appContext = MyApplication.getAppContext();
        Request request = chain.request();
        // newBuilder starts from a copy of the original request, and header() replaces any
        // existing value with the same name rather than adding a second one.
        Request.Builder builder = request.newBuilder();
        builder.header("X-UUID", DeviceInfo.uuid);
        builder.header("X-MI", DeviceInfo.deviceId);
        builder.header("X-IMSI", DeviceInfo.imsi);
        builder.header("X-CM", DeviceInfo.simOperator);
        builder.header("X-VC", "8");
        builder.header("X-VN", "1.4");
        builder.header("X-Network", NetUtils.getNetworkTag(appContext));
        builder.header("X-Date", String.valueOf(System.currentTimeMillis()));
        builder.header("X-PID", "8000");
        builder.header("X-APP", "9");
        // User headers are sent only once MINE.userId has been set, for example by updateMine;
        // while it is null, neither X-UserId nor X-CK appears.
        if(UserInfo.MINE.userId != null) {
            builder.header("X-UserId", UserInfo.MINE.userId);
            builder.header("X-CK", UserInfo.MINE.cookie);
        }
        if(androidId != null) {
            builder.header("X-AID", androidId);
        }
        Locale locale = Locale.getDefault();
        // localeTag is static, so when no locale is returned the last computed tag is sent again;
        // language en with country US gives en_US.
        if(locale != null) {
            localeTag = locale.getLanguage() + '_' + locale.getCountry();
        }
        builder.header("X-LAN", localeTag);

        // proceed hands the rebuilt request to the next interceptor or to the network and returns
        // that response as is.
        return chain.proceed(builder.build());
    }

    /**
     * Writes the same headers as intercept onto a builder the caller supplies, using the given
     * context for the network tag; the caller must then build and send the request itself.
     */
    public static void addHeaders(Request.Builder builder, Context appContext) {
        loadAndroidId();
        builder.header("X-UUID", DeviceInfo.uuid);
        builder.header("X-MI", DeviceInfo.deviceId);
        builder.header("X-IMSI", DeviceInfo.imsi);
        builder.header("X-CM", DeviceInfo.simOperator);
        builder.header("X-VC", "8");
        builder.header("X-VN", "1.4");
        builder.header("X-Network", NetUtils.getNetworkTag(appContext));
        builder.header("X-Date", String.valueOf(System.currentTimeMillis()));
        builder.header("X-PID", "8000");
        builder.header("X-APP", "9");
        if(UserInfo.MINE.userId != null) {
            builder.header("X-UserId", UserInfo.MINE.userId);
            builder.header("X-CK", UserInfo.MINE.cookie);
        }
        if(androidId != null) {
            builder.header("X-AID", androidId);
        }
        Locale locale = Locale.getDefault();
        if(locale != null) {
            localeTag = locale.getLanguage() + '_' + locale.getCountry();
        }
        builder.header("X-LAN", localeTag);
    }
}
