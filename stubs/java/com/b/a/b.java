package com.b.a;

import android.content.Context;

/** Stand-in for the analytics SDK's start call (obfuscated name): keeps the start config and sends nothing anywhere. */
public class b {
    private static b_2 config;

    /** Starts the analytics with the given config. */
    public static void a(b_2 config) {
        b.config = config;
    }

    /** The start config: app context, app key and distribution channel. */
    public static class b_2 {
        final Context context;
        final String appKey;
        final String channel;

        public b_2(Context context, String appKey, String channel) {
            this.context = context;
            this.appKey = appKey;
            this.channel = channel;
        }
    }
}
