package cn.sharesdk.framework;

import java.util.HashMap;

/** Stand-in for the login/share SDK's entry point: one local Platform per name, dev info kept as given. */
public class ShareSDK {
    private static final HashMap<String, Platform> platforms = new HashMap<String, Platform>();
    private static final HashMap<String, HashMap<String, Object>> devInfos = new HashMap<String, HashMap<String, Object>>();

    public static synchronized Platform getPlatform(String name) {
        Platform platform = platforms.get(name);
        if (platform == null) {
            platform = new Platform(name);
            platforms.put(name, platform);
        }
        return platform;
    }

    public static synchronized void setPlatformDevInfo(String name, HashMap<String, Object> devInfo) {
        devInfos.put(name, new HashMap<String, Object>(devInfo));
    }
}
