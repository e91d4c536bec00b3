package com.brivanix.game.util;

import java.util.Locale;

public class RegionUtils {

    /**
     * True unless the default locale's country is mainland China.
     */
    public static boolean isOverseas() {
        return !"CN".equalsIgnoreCase(Locale.getDefault().getCountry());
    }
}
