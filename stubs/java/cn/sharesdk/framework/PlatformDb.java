package cn.sharesdk.framework;

import android.content.SharedPreferences;

import com.mob.MobSDK;

import java.util.Random;
import java.util.UUID;

/**
 * Stand-in for the login/share SDK's account store: the one local account of a platform, kept in the
 * "sharesdk_accounts" prefs of the app context. It is made on first login (own id, nickname, gender)
 * and stays; an authorization (token) is issued on login and dropped by removeAccount.
 */
public class PlatformDb {
    private static final long TOKEN_LIFE_SECONDS = 30L * 24 * 3600;
    private final String platform;

    PlatformDb(String platform) {
        this.platform = platform;
    }

    private SharedPreferences prefs() {
        return MobSDK.getContext().getSharedPreferences("sharesdk_accounts", 0);
    }

    private String get(String field) {
        return prefs().getString(platform + "." + field, null);
    }

    synchronized void authorize() {
        SharedPreferences.Editor editor = prefs().edit();
        if (get("id") == null) {
            String id = UUID.randomUUID().toString().replace("-", "");
            editor.putString(platform + ".id", id)
                    .putString(platform + ".nickname", platform + "_" + id.substring(0, 6))
                    .putString(platform + ".gender", new Random().nextBoolean() ? "m" : "f");
        }
        editor.putString(platform + ".token", UUID.randomUUID().toString().replace("-", ""))
                .putLong(platform + ".issued", System.currentTimeMillis())
                .commit();
    }

    synchronized void removeAccount() {
        prefs().edit().remove(platform + ".token").remove(platform + ".issued").commit();
    }

    boolean isValid() {
        return getToken() != null && System.currentTimeMillis() < prefs().getLong(platform + ".issued", 0) + TOKEN_LIFE_SECONDS * 1000;
    }

    public String getUserId() {
        return get("id");
    }

    public String getToken() {
        return get("token");
    }

    /** Seconds the token has left. */
    public long getExpiresIn() {
        long left = prefs().getLong(platform + ".issued", 0) / 1000 + TOKEN_LIFE_SECONDS - System.currentTimeMillis() / 1000;
        return getToken() != null && left > 0 ? left : 0;
    }

    public String getUserName() {
        return get("nickname");
    }

    /** The local account has no picture. */
    public String getUserIcon() {
        return null;
    }

    public String getUserGender() {
        return get("gender");
    }
}
