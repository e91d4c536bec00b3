package cn.sharesdk.tencent.qq;

/** Stand-in for the login/share SDK's QQ platform: its name for ShareSDK.getPlatform. */
public class QQ {
    public static final String NAME = "QQ";
}
