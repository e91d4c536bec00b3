package cn.sharesdk.tencent.qzone;

/** Stand-in for the login/share SDK's QZone platform: its name for ShareSDK.getPlatform. */
public class QZone {
    public static final String NAME = "QZone";
}
