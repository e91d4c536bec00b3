/*
 * Static path helpers: a substring guess for USB mounts, a StatFs block count, a write probe that
 * creates and removes a temporary file, and canonical path resolution with an absolute-path
 * fallback. The last three turn failures into a plain return value instead of throwing.
 */
package com.brivanix.game.storage;

import android.os.Build;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;

public class StorageUtils {

    public static boolean isUsbPath(String path) {
        // Lowercasing makes the test case-insensitive, so "/mnt/USB_Storage" matches "usb".
        String l = path.toLowerCase();
        return (l.contains("usb") || l.contains("otg") || l.contains("udisk"));
    }

    public static long getBlockCount(String rootPath) {
        try {
            StatFs statFs = new StatFs(rootPath);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return statFs.getBlockCountLong();
            } else {
                return statFs.getBlockCount();
            }
        } catch (Exception e) {
        }
        // Also returned when StatFs rejects the path.
        return 0;
    }


    public static boolean isWritableDir(String path){
        // The millisecond timestamp makes a clash with an existing file unlikely.
        final String probeName = "_ud_" + System.currentTimeMillis() + "_ud";
        File file = new File(path, probeName);
        if (file.exists()) {
            // If the name already exists, the result is whether that file could be deleted.
            return file.delete();
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            return false;
        }finally {
            // Removes the probe whether or not creation reported success, so no file is left
            // behind.
            if (file.exists()) {
                file.delete();
            }
        }
    }

    public static String canonicalPath(File file){
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }



}
