package cn.sharesdk.facebook;

/** Stand-in for the login/share SDK's Facebook platform: its name for ShareSDK.getPlatform. */
public class Facebook {
    public static final String NAME = "Facebook";
}
