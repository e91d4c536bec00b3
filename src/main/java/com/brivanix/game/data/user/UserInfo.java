/*
 * Session record returned by login. updateMine copies a returned record into the shared MINE
 * instance, and RequestHeaders reads MINE's userId and cookie on each request. The type constants
 * are the values that isGuest and isLogin test.
 */
package com.brivanix.game.data.user;

import com.google.gson.annotations.SerializedName;

public class UserInfo {
    public static final int TYPE_GUEST = 0;

    public static final int TYPE_WEIBO = 2;

    public static final int TYPE_MOBILE = 4;
    public static final int TYPE_IMEI = 6;
    public static final int TYPE_QQ = 7;
    public static final int TYPE_WEIXIN = 8;
    public static final int TYPE_FACEBOOK = 10;

    public static final UserInfo MINE;

    static {
        MINE = new UserInfo();
    }

    @SerializedName("uid")
    public String userId;
    public int type;
    @SerializedName("p")
    public UserProfile profile = new UserProfile();
    public String cookie;

    public String code;

    public String imid;
    public String imsig;

    public boolean isGuest() {
        return type == TYPE_GUEST;
    }

    public static void updateMine(UserInfo info) {
        // Copies field by field instead of replacing MINE, because MINE is final and other code
        // holds that same reference. code is not copied, and profile is shared with info rather
        // than cloned.
        MINE.userId = info.userId;
        MINE.type = info.type;
        MINE.profile = info.profile;
        MINE.cookie = info.cookie;
        MINE.imid = info.imid;
        MINE.imsig = info.imsig;
    }

    public static String getImid(String userId) {
        return "y" + userId;
    }

    public static String getUserId(String imid) {
        // Strips one leading y if present, undoing getImid: getImid("42") gives y42, and
        // getUserId("y42") gives 42. An empty string, or one without the prefix, comes back
        // unchanged.
        return imid.length() > 0 && imid.charAt(0) == 'y'  ? imid.substring(1) : imid;
    }

    public boolean isLogin() {
        // Guest and IMEI accounts both count as not logged in; every other type value counts as
        // logged in.
        return type != TYPE_GUEST && type != TYPE_IMEI;
    }

}
