package com.brivanix.game.files;

import com.brivanix.game.MyApplication;
import com.brivanix.game.storage.VolumeRegistry;
import com.brivanix.game.storage.StorageUtils;
import com.brivanix.game.storage.StorageVolume;
import com.brivanix.game.storage.SafFile;

import java.io.File;

/**
 * Turns paths into File objects. The result is a SafFile only when VolumeRegistry finds a volume
 * for the path; otherwise it is the plain File.
 */
public class FileHelper {

    // Files on a known storage volume are wrapped so that volume-specific access is used.
    public static File getFile(String pathname) {
        File file = new File(pathname);
        VolumeRegistry volumeRegistry = VolumeRegistry.getInstance(MyApplication.getAppContext());
        StorageVolume volume = volumeRegistry.findVolume(file);
        if (volume != null) {
            return new SafFile(StorageUtils.canonicalPath(file), volume);
        }
        return file;
    }

    /**
     * Same as the one-path overload, but parent and child are joined first, so the volume lookup
     * and canonical path use the combined file.
     */
    public static File getFile(String parent, String child) {
        File file = new File(parent, child);
        VolumeRegistry volumeRegistry = VolumeRegistry.getInstance(MyApplication.getAppContext());
        StorageVolume volume = volumeRegistry.findVolume(file);
        if (volume != null) {
            return new SafFile(StorageUtils.canonicalPath(file), volume);
        }
        return file;
    }

}
