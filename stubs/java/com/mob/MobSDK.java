package com.mob;

import android.content.Context;

/** Stand-in for the login/share SDK's start-up class: keeps the context it is given. */
public class MobSDK {
    private static Context context;

    public static void init(Context context) {
        MobSDK.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getContext() {
        return context;
    }
}
