/*
 * Reads the build's distribution channel from the application's manifest meta-data.
 */
package com.brivanix.game.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ChannelHelper {

    /**
     * The distribution channel from the manifest's application meta-data "CHANNEL", or "" when it
     * is not set.
     */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Using get instead of getString lets a numeric value, which the manifest stores as an
            // integer, come back as its text.
            if (metaData != null && metaData.get("CHANNEL") != null) {
                return String.valueOf(metaData.get("CHANNEL"));
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Also reached when the package lookup fails.
        return "";
    }
}
