/*
 * Provides what a download needs before it writes: storage and free-space checks, the active
 * network type, and the target file path. A name and extension are taken first from the requested
 * path, then from the Content-Disposition header, the Content-Location header, the request URL and
 * a fixed fallback. Each later source fills only the parts still missing, and the MIME type
 * supplies a missing extension. A numbered suffix is added until neither the file nor its .hcf
 * partial file exists.
 */
package com.brivanix.game.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.brivanix.game.files.FileHelper;

import java.io.File;
import java.io.IOException;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtils {
    public static Random random = new Random(SystemClock.uptimeMillis());

    /**
     * Paths outside the external storage directory always count as available; paths under it need
     * that storage to be mounted.
     */
    public static boolean isStorageAvailable(String path) {
        return !(path.indexOf(Environment.getExternalStorageDirectory().toString()) == 0)
                || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * The directory is everything before the last slash. A name with no slash or only a leading
     * one, or any StatFs failure, gives 0. The block-count fallback holds back 4 blocks.
     */
    public static long availableBytes(String filename) {
        long avail = 0;
        int i = filename.lastIndexOf("/");
        if (i > 0) {
            String dir = filename.substring(0, i);
            try {
                StatFs stats = new StatFs(dir);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    try {
                        avail = stats.getAvailableBytes();
                    } catch (Exception e) {
                        avail = (stats.getAvailableBlocks() - 4L);
                        avail *= stats.getBlockSize();
                    }
                } else {
                    avail = (stats.getAvailableBlocks() - 4L);
                    avail *= stats.getBlockSize();
                }
            } catch (Exception e) {
                avail = 0;
            }
        }
        return avail;
    }

    /**
     * Returns a ConnectivityManager type constant, or null when the service, an active network or
     * the query is unavailable.
     */
    public static Integer activeNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return null;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null) {
                return null;
            }
            return Integer.valueOf(info.getType());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Matches only a quoted filename after attachment; for example, attachment;
     * filename="pack.zip" gives pack.zip. Unquoted names give null.
     */
    private static final Pattern DISPOSITION_PATTERN =
            Pattern.compile("attachment;\\s*filename\\s*=\\s*\"([^\"]*)\"");

    private static String parseDispositionName(String content) {
        try {
            Matcher m = DISPOSITION_PATTERN.matcher(content);
            if (m.find()) {
                return m.group(1);
            }
        } catch (IllegalStateException ex) {
            // This function is defined as returning null when it can't parse the header
        }
        return null;
    }

    private static String stripQuery(String location) {
        int index = location.indexOf('?');
        // Because the check is index > 0, a string starting with ? is returned unchanged.
        if (index > 0) {
            return location.substring(0, index);
        }
        return location;
    }

    static class FileNameParts {
        String name;
        String extension;

        /**
         * Fills only parts that are still empty, which gives earlier sources priority. A dot at
         * index 0 does not split the name, so .profile becomes a name with no extension, while
         * game.v2.zip gives name game.v2 and extension .zip.
         */
        void setFromPath(String path) {
            int slash = path.lastIndexOf(File.separatorChar) + 1;
            if (slash > 0) {
                path = path.substring(slash);
            }
            int dot = path.lastIndexOf('.');
            if (dot > 0) {
                if (TextUtils.isEmpty(extension)) {
                    extension = path.substring(dot);
                }
                if (TextUtils.isEmpty(name)) {
                    name = path.substring(0, dot);
                }
            } else {
                if (TextUtils.isEmpty(name)) {
                    name = path;
                }
            }
        }

        public boolean hasNameAndExtension() {
            return !TextUtils.isEmpty(name) && !TextUtils.isEmpty(extension);
        }
    }

    private static FileNameParts resolveNameParts(String requestUrl, String path,
                                                  String contentDisposition, String contentLocation) {
        FileNameParts nameparts = new FileNameParts();

        // Use the file name from the requested target path
        if (path != null && !path.endsWith("/")) {
            nameparts.setFromPath(path);
        }

        // Then read the filename from the Content-Disposition header
        if (!nameparts.hasNameAndExtension() && contentDisposition != null) {
            String name = parseDispositionName(contentDisposition);
            if (name != null) {
                nameparts.setFromPath(name);
            }
        }

        // If we haven't figured out what we should use as a filename at this point,
        // then we look at the Content-Location header if present(may be a temp file generated
        // by servers).
        if (!nameparts.hasNameAndExtension() && contentLocation != null) {
            String name = Uri.decode(stripQuery(contentLocation));
            if (name != null && name.contains("/")) {
                nameparts.setFromPath(name);
            }
        }

        // If we haven't figured out what we should use as a filename at this point,
        // we then look at the url of the web-request.
        if (!nameparts.hasNameAndExtension()) {
            String name = Uri.decode(stripQuery(requestUrl));
            if (name != null && name.contains("/")) {
                nameparts.setFromPath(name);
            }
        }

        // If all of the above failed, name it "downloadfile"
        if (!nameparts.hasNameAndExtension()) {
            // The fallback has no dot, so it can supply only a name. The extension may stay empty
            // for resolveTargetPath to fill from the MIME type. Only the name is sanitized below.
            nameparts.setFromPath("downloadfile");
        }
        nameparts.name = sanitizeFileName(nameparts.name);
        return nameparts;
    }

    /**
     * With fine false, an unmapped type other than text/html gives null. With fine true the result
     * is never null: an unmapped text type gives .txt and any other type, including null, gives
     * .bin. uniqueFilePath relies on this when it measures the extension's length.
     */
    private static String extensionForMime(String mimeType, boolean fine) {
        String extension = null;
        if (mimeType != null) {
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (extension != null) {
                extension = "." + extension;
            }
        }

        if (extension == null) {
            if (mimeType != null && mimeType.toLowerCase().startsWith("text/")) {
                if (mimeType.equalsIgnoreCase("text/html")) {
                    extension = ".html";
                } else if (fine) {
                    extension = ".txt";
                }
            } else if (fine) {
                extension = ".bin";
            }
        }
        return extension;
    }

    private static String uniqueFilePath(String dir, String baseName, String extension) throws IOException {
        // This is the room left for the base name within 255 characters, after the directory,
        // separator, extension, .hcf and 5 characters for a numbered suffix. A 40-character
        // directory with .zip leaves 201, and a longer name is cut to 200.
        int maxlen = 255 - dir.length() - ".hcf".length() - extension.length() - File.separator.length() - 5;
        if (baseName.length() > maxlen && maxlen > 0) {
            baseName = baseName.substring(0, maxlen - 1);
        }

        String path = dir + File.separator + baseName + extension;
        if (!FileHelper.getFile(path).exists() && !FileHelper.getFile(path + ".hcf").exists()) {
            return dir + File.separator + baseName + extension;
        }
        baseName += "-";
        int step = 1;
        // Runs nine rounds of nine tries, 81 in all. The first round tests -1 to -9; later rounds
        // add a random jump below 10, 100 and so on up to 100000000 after each try. If every
        // candidate or its .hcf file already exists, IOException is thrown.
        for (int f = 1; f < 1000000000; f *= 10) {
            for (int i = 0; i < 9; i++, step++) {
                path = dir + File.separator + baseName + step + extension;
                if (!FileHelper.getFile(path).exists() && !FileHelper.getFile(path + ".hcf").exists()) {
                    return dir + File.separator + baseName + step + extension;
                }

                step += random.nextInt(f);
            }
        }
        throw new IOException();
    }

    public static String resolveTargetPath(String requestUrl, String path, String contentDisposition,
                                           String contentLocation, String mimeType) throws IOException {
        String filepath = "";

        final FileNameParts nameparts = resolveNameParts(requestUrl, path, contentDisposition, contentLocation);

        // Split filename between base and extension
        final String baseName = nameparts.name;
        String extension = nameparts.extension;
        // If we couldn't do anything with the hint, move toward the content-type
        if (TextUtils.isEmpty(extension)) {
            extension = extensionForMime(mimeType, true);
        }
        String dir = "";
        // dir is the path up to its last slash, or the whole path when it has none. A null path
        // leaves dir empty, so the result starts with the separator.
        if (path != null) {
            dir = path;
            final int dotindex = path.lastIndexOf('/');
            if (dotindex >= 0) {
                dir = path.substring(0, dotindex);
            }
        }
        filepath = uniqueFilePath(dir, baseName, extension);
        return filepath;
    }

    public static String sanitizeFileName(String name) {
        // Replaces backslash, slash, colon, question mark, asterisk, bar, angle brackets and
        // double quote with an underscore; for example, a:b?.zip becomes a_b_.zip.
        name = name.replaceAll("[\\\\/:?*|<>\"]", "_");
        return name;
    }
}
