/*
 * Each call opens the named private preferences file and reads or writes one string key. Through
 * apply, a later getString sees the value before it reaches disk.
 */
package com.brivanix.game.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Named SharedPreferences access.
 */
public class PrefUtils {

    public static String getString(Context context, String prefsName, String key, String defValue) {
        // An absent key yields defValue, which callers may pass as null.
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void putString(Context context, String prefsName, String key, String value) {
        apply(context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, value));
    }

    /**
     * Writes the editor's changes in the background.
     */
    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
