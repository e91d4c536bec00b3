/*
 * Wraps android.util.Log so that every call does nothing unless the static enabled flag is set,
 * and prefixes each message with the calling thread's name and id.
 */
package com.brivanix.game.log;

import android.util.Log;

public class Logger {
    private static boolean enabled;

    public static String threadTag() {
        if (!enabled) {
            return "";
        }
        // A thread named main with id 1 gives [main-1] directly before the message, with no space.
        return "[" + Thread.currentThread().getName() + "-" +
                Thread.currentThread().getId() + "]";
    }

    public static void error(String tag, String msg) {
        if (enabled) {
            Log.e(tag, threadTag() + msg);
        }
    }

    public static void error(String tag, String msg, Throwable e) {
        if (enabled) {
            Log.e(tag, threadTag() + msg, e);
        }
    }

    public static void warn(String tag, String msg) {
        if (enabled) {
            Log.w(tag, threadTag() + msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, threadTag() + msg);
        }
    }

    public static void verbose(String tag, String msg) {
        if (enabled) {
            Log.v(tag, threadTag() + msg);
        }
    }
}
