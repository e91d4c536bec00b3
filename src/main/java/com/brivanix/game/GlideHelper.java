/*
 * Returns the app's typed request manager for a Context or a FragmentActivity by casting
 * Glide.with, which throws ClassCastException if Glide supplies another manager type.
 */
package com.brivanix.game;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.bumptech.glide.Glide;

public final class GlideHelper {
    public static GlideRequestManager with(Context context) {
        return (GlideRequestManager) Glide.with(context);
    }

    public static GlideRequestManager with(FragmentActivity activity) {
        return (GlideRequestManager) Glide.with(activity);
    }
}
