package com.stats.agent;

import android.app.Activity;

/** Stand-in for the StatsAgent analytics SDK: keeps the page in front and sends nothing anywhere. */
public class StatsAgent {
    private static String currentPage;

    public static void onResume(Activity activity) {
        currentPage = activity.getClass().getName();
    }

    public static void onPause(Activity activity) {
        if (activity.getClass().getName().equals(currentPage)) {
            currentPage = null;
        }
    }
}
