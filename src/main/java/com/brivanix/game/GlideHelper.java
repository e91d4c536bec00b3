package com.brivanix.game;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

public final class GlideHelper {
    /**
     * Both overloads cast the manager they get back, so any other manager type throws
     * ClassCastException.
     */
    public static GlideRequestManager with(Context context) {
        return (GlideRequestManager) com.bumptech.glide.e_2.b(context);
    }

    public static GlideRequestManager with(FragmentActivity activity) {
        return (GlideRequestManager) com.bumptech.glide.e_2.a(activity);
    }
}
