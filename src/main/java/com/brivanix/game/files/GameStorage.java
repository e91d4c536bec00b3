/*
 * Keeps one shared location for game data under a chosen storage root, with Games, .Thumbs and
 * .Update subfolders kept in place. The constructor sets a first root, then sends message 0 to its
 * own PoolHandler. The handler's intercept recomputes externalRoot and baseDir through pickStorage
 * and calls ensureDirs. A storage_changed broadcast sends message 4, which does the same
 * recomputation, and message 3 carries a preferred path in obj. The directory getters read baseDir
 * at call time, so their results can change after any of these messages.
 */
package com.brivanix.game.files;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.brivanix.game.thread.PoolHandler;
import com.brivanix.game.thread.PoolMessage;
import com.brivanix.game.storage.VolumeRegistry;
import com.brivanix.game.storage.StorageVolume;
import com.brivanix.game.util.ArchiveExtractor;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class GameStorage implements PoolHandler.Interceptor {
    private static GameStorage instance;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private GameStorage(Context appCtx) {
        // The singleton sits in a static field and keeps the receiver registered, so any Activity
        // context passed in is swapped for the application context.
        appCtx = appCtx.getApplicationContext();
        volumeRegistry = VolumeRegistry.getInstance(appCtx);
        context = appCtx;
        externalRoot = getExternalRoot();
        // gameDirName and storageReceiver are field initializers, which Java runs before this body
        // even though they are declared lower down. For a root R, baseDir becomes R followed by
        // /MiniGame.
        baseDir = externalRoot + gameDirName;
        storageWatcher = new PoolHandler(this);
        // This first baseDir is provisional: message 0 replaces it with the result of pickStorage
        // and creates the subfolders.
        storageWatcher.sendEmptyMessage(0);
        volumeRegistry.start();
        context.registerReceiver(storageReceiver, new IntentFilter("com.brivanix.kuaiya.storage_changed"));
    }

    private String getExternalRoot() {
        return TextUtils.isEmpty("") ? Environment.getExternalStorageDirectory().getAbsolutePath() : "";
    }

    /**
     * Creates the single instance lazily. Because the method is synchronized, concurrent first
     * calls build only one instance, and later calls ignore their context argument.
     */
    public static synchronized GameStorage getInstance(Context context) {
        if (instance == null) {
            instance = new GameStorage(context);
        }
        return instance;
    }

    private String gameDirName = File.separator + "MiniGame";
    private VolumeRegistry volumeRegistry;
    private Context context;
    private String baseDir;
    private PoolHandler storageWatcher;
    private BroadcastReceiver storageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            storageWatcher.sendEmptyMessage(4);
        }
    };
    private String externalRoot;

    /**
     * Sums file lengths recursively, and directories themselves add nothing. Null, missing or
     * non-directory input, or a listing that fails, yields 0. Example: a folder with a 10-byte
     * file and a subfolder holding a 5-byte file gives 15.
     */
    public static long getDirSize(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return 0;
        }
        long dirSize = 0;
        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }
        for (File file : files) {
            if (file.isFile()) {
                dirSize += file.length();
            } else if (file.isDirectory()) {
                dirSize += getDirSize(file); // 递归调用继续统计
            }
        }
        return dirSize;
    }

    public long getTotalSize() {
        return getDirSize(new File(baseDir));
    }

    /**
     * Deletes the whole base folder, then recreates the three subfolders so the getters point at
     * existing paths again.
     */
    public void clear() {
        ArchiveExtractor.deleteDir(baseDir);
        ensureDirs();
    }

    public String getGamesDir() {
        return baseDir + File.separator + "Games";
    }

    public String getUpdateDir() {
        return baseDir + File.separator + ".Update";
    }

    public String getThumbsDir() {
        return baseDir + File.separator + ".Thumbs";
    }

    /**
     * Each subfolder is created only when it is missing or is not a directory, and only the mkdirs
     * result for Games is checked. The folders are resolved through FileHelper, so they may be
     * SafFile instances on a registered volume.
     */
    private void ensureDirs() {
        File gamesDir = FileHelper.getFile(baseDir, "Games");
        if (!gamesDir.exists() || !gamesDir.isDirectory()) {
            // .nomedia is written only when Games was just created here. An existing Games folder
            // is not checked for it, and a failed create is ignored.
            if (gamesDir.mkdirs()) {
                File file = new File(gamesDir, ".nomedia");
                try {
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                } catch (IOException ignored) {
                }
            }
        }

        File thumbsDir = FileHelper.getFile(baseDir, ".Thumbs");
        if (!thumbsDir.exists() || !thumbsDir.isDirectory()) {
            thumbsDir.mkdirs();
        }

        File updateDir = FileHelper.getFile(baseDir, ".Update");
        if (!updateDir.exists() || !updateDir.isDirectory()) {
            updateDir.mkdirs();
        }

    }

    /**
     * The preferred path is returned only on an exact match with a listed volume path. Otherwise,
     * below API 19, the first removable volume that is not on USB is returned. Otherwise the
     * primary external storage is returned.
     */
    private String pickStorage(String preferred) {
        // Example: a preferred path equal to a listed volume path is returned as is, but the same
        // path with a trailing separator is not an exact match and falls through.
        List<StorageVolume> volumes = volumeRegistry.getVolumes();
        for (StorageVolume volume : volumes) {
            if (TextUtils.equals(preferred, volume.path)) {
                return preferred;
            }
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // fall back to a removable volume that is not on USB
            for (StorageVolume volume : volumes) {
                if (volume.removable && !volume.usb) {
                    return volume.path;
                }
            }
        }
        return Environment.getExternalStorageDirectory().getPath();
    }

    private boolean canWrite(String path) {
        return FileHelper.getFile(path).canWrite();
    }

    /**
     * Codes 0 and 4 run the same selection and differ only in where they come from: 0 from the
     * constructor, 4 from storageReceiver. Code 3 expects a String path in obj. Every message
     * returns true, including any other code.
     */
    @Override
    public boolean intercept(PoolMessage message) {
        if (message.what == 0) {
            String path = canWrite("") ? "" : Environment.getExternalStorageDirectory().getAbsolutePath();
            externalRoot = pickStorage(path);
            baseDir = externalRoot + gameDirName;
            ensureDirs();
        } else if (message.what == 3) {
            externalRoot = pickStorage((String) message.obj);
            baseDir = externalRoot + gameDirName;
            ensureDirs();
        } else if (message.what == 4) {
            String path = canWrite("") ? "" : Environment.getExternalStorageDirectory().getAbsolutePath();
            externalRoot = pickStorage(path);
            baseDir = externalRoot + gameDirName;
            ensureDirs();
        }
        return true;
    }

}
