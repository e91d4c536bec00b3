/*
 * Builds a list of candidate storage volumes by hand. The primary external storage comes first,
 * then paths from mount output, the SECONDARY_STORAGE environment variable and a vold fstab file.
 * Each scanned candidate passes through addVolumeIfWritable, which drops paths with no blocks,
 * missing, unreadable or unwritable directories, exact duplicates, and paths that reach storage
 * already listed. Order matters, because the first path found for a storage wins the duplicate
 * checks. Errors while scanning are swallowed, so a source that fails adds nothing.
 */
package com.brivanix.game.storage;

import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class StorageScanner {

    // add volumes listed by the mount (or df) command
    private static void scanMounts(boolean isDf, List<StorageVolume> volumes) {
        // For mount, the second space-separated token is the path, and a line needs at least two
        // tokens; for df, the first token of any line. Repeated spaces produce empty tokens, which
        // the length check below skips.
        try {
            String command = "mount";
            if (isDf) {
                command = "df";
            }
            int pathIndex = 1;
            int count = 1;
            if (isDf) {
                pathIndex = 0;
                count = 0;
            }
            Process process = Runtime.getRuntime().exec(command);
            InputStream is = process.getInputStream();
            java.io.InputStreamReader ir = new java.io.InputStreamReader(is);
            java.io.LineNumberReader input = new java.io.LineNumberReader(ir);
            String line = "";
            while ((line = input.readLine()) != null) {
                String p = null;
                String[] tokens = line.trim().split(" ");
                if (tokens.length > count) {
                    p = tokens[pathIndex];
                }
                if (p != null && p.length() > 0) {
                    StorageVolume v = new StorageVolume();
                    p = p.trim();
                    // A trailing slash is added, so these paths never match the slash-less primary
                    // path by text. Only the marker file test catches them as duplicates.
                    if ('/' != p.charAt(p.length() - 1)) {
                        p += '/';
                    }
                    v.path = p;
                    // Every scanned path is marked removable; only usb is derived from the path.
                    v.removable = true;
                    v.usb = StorageUtils.isUsbPath(p);
                    addVolumeIfWritable(v, volumes);
                }
            }
            input.close();
            process.destroy();
        } catch (Exception e) {
        }
    }

    // add volume in SECONDARY_STORAGE
    private static void scanSecondaryStorage(List<StorageVolume> volumes) {
        String dirStr = System.getenv("SECONDARY_STORAGE");
        if (!TextUtils.isEmpty(dirStr)) {
            // Entries are split on the platform path separator, and unlike mount paths they get no
            // trailing slash.
            String[] p = dirStr.split(File.pathSeparator);
            for (String s : p) {
                StorageVolume v = new StorageVolume();
                v.path = s;
                v.removable = true;
                v.usb = StorageUtils.isUsbPath(s);
                addVolumeIfWritable(v, volumes);
            }
        }
    }

    // add volume in vold.fstab
    private static void scanVold(List<StorageVolume> volumes) {
        // Uses the first of the three locations that exists; if none exists, nothing is added.
        File tempF = new File("/system/etc/internal_sd.fstab");
        if (!tempF.exists()) {
            tempF = new File("/system/etc/vold.fstab");
        }
        if (!tempF.exists()) {
            tempF = new File("/etc/vold.fstab");
        }
        BufferedReader br = null;
        FileInputStream bis = null;
        DataInputStream dis = null;
        // The whole file is read into memory, and it is parsed only after the streams are closed.
        StringBuilder allInfo = new StringBuilder();
        if (tempF.exists()) {
            try {
                String line = "";
                bis = new FileInputStream(tempF.toString());
                dis = new DataInputStream(bis);
                br = new BufferedReader(new InputStreamReader(dis));
                while ((line = br.readLine()) != null) {
                    allInfo.append((line + "\n"));
                }
            } catch (Exception e) {

            } finally {
                // Each stream is closed separately with its error ignored, so one failing close
                // does not skip the others.
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (IOException e) {
                    }
                }
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e) {
                    }
                }
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                    }
                }
            }
            String[] lines = allInfo.toString().split("\n");
            for (String line : lines) {
                if (line == null) {
                    continue;
                }
                line = line.trim();
                if (line.startsWith("#")) {
                    continue;
                }
                // Only non-comment lines containing dev_mount are used. The third
                // whitespace-separated field is cut at its first ':'. For example, "dev_mount x
                // /mnt/y:z" gives "/mnt/y".
                if (!line.contains("dev_mount")) {
                    continue;
                }
                String[] arr = line.split("\\s");
                String path = null;
                if (arr.length > 2 && arr[2] != null) {
                    path = arr[2];
                    int indexColon = path.indexOf(':');
                    if (indexColon != -1) {
                        path = path.substring(0, indexColon);
                    }
                    StorageVolume v = new StorageVolume();
                    v.path = path;
                    v.removable = true;
                    v.usb = StorageUtils.isUsbPath(path);
                    addVolumeIfWritable(v, volumes);
                }
            }
        }
    }

    /**
     * The primary entry skips the writability and duplicate checks. It takes the canonical path of
     * the external storage directory, or the absolute path if that throws, and never has usb set.
     */
    public static List<StorageVolume> getAllVolumes() {
        ArrayList<StorageVolume> volumes = new ArrayList<StorageVolume>();
        StorageVolume primary = new StorageVolume();
        File file = Environment.getExternalStorageDirectory();
        String canonicalPath;
        try {
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            canonicalPath = file.getAbsolutePath();
        }
        primary.path = canonicalPath;
        primary.primary = true;
        primary.removable = Environment.isExternalStorageRemovable();
        volumes.add(primary);

        scanMounts(false, volumes);
        scanSecondaryStorage(volumes);
        scanVold(volumes);
        return volumes;
    }

    /**
     * Cheap checks come first: a zero block count, or a missing, non-directory, unreadable or
     * unwritable path, is skipped, and so is an exact path match with a volume already listed.
     */
    private static void addVolumeIfWritable(StorageVolume v, List<StorageVolume> volumes) {
        if (StorageUtils.getBlockCount(v.path) == 0) {
            return;
        }
        File dir = new File(v.path);
        if (!dir.exists() || !dir.isDirectory() || !dir.canRead()) {
            return;
        }
        if (!dir.canWrite()) {
            return;
        }
        for (StorageVolume volume : volumes) {
            if (TextUtils.equals(volume.path, v.path)) {
                return;
            }
        }

        // a marker file that shows up on an already listed volume means the same storage
        String tmp = ".zt_" + System.currentTimeMillis() + "_zt";
        // The name contains the current millisecond time, so it is unlikely to clash with a real
        // file. If it cannot be created, the path is dropped as not writable.
        File subFile = new File(v.path, tmp);
        if (!subFile.exists()) {
            try {
                subFile.createNewFile();
            } catch (IOException e) {
            }
            if (!subFile.exists()) {
                return;
            }
        }

        // If the marker appears under any listed volume's path, v reaches storage already listed,
        // so the marker is removed and v is skipped. Otherwise the marker is removed and v is
        // added.
        for (StorageVolume volume : volumes) {
            subFile = new File(volume.path, tmp);
            if (subFile.exists()) {
                new File(v.path, tmp).delete();
                return;
            }
        }
        new File(v.path, tmp).delete();
        volumes.add(v);
    }
}
