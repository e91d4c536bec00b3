package com.brivanix.game.util;

public class SystemPropertyReader {

    /**
     * Reads an Android system property through the hidden android.os.SystemProperties; "" when it
     * is unset or cannot be read.
     */
    public static String get(String key) {
        try {
            Object value = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, key);
            return value == null ? "" : (String) value;
        } catch (Exception e) {
            return "";
        }
    }
}
