/*
 * Process-wide registry of storage volumes, created lazily by getInstance. start registers a mount
 * and unmount receiver and queues a refresh on a single-thread executor. Each refresh rebuilds the
 * lists from StorageVolumes, or from StorageScanner when that finds nothing, and then sends a
 * storage_changed broadcast. StorageFiles calls findVolume to decide between document access and
 * plain files. The lists are replaced whole under the object's lock and handed out as copies, so
 * readers get a complete list.
 */
package com.brivanix.game.storage;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class VolumeRegistry {
    static VolumeRegistry instance;
    private Context context;
    /**
     * Volumes offered for use, including external-files substitutes and SAF-flagged cards;
     * findVolume searches this list.
     */
    private List<StorageVolume> volumes = new ArrayList<StorageVolume>();
    /**
     * Volumes that passed the block and readability checks, kept apart from the usable list.
     */
    private List<StorageVolume> cachedVolumes = new ArrayList<StorageVolume>();
    /**
     * Makes a repeated start a no-op.
     */
    private boolean scanStarted;
    private BroadcastReceiver receiver;
    StorageVolumes volumeFinder;
    private ExecutorService executor;
    // whether a document tree picker (SAF) is available
    boolean hasSafSupport = false;

    VolumeRegistry(Context context) {
        this.context = context;
        volumeFinder = new StorageVolumes(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (list != null && list.size() != 0) {
                hasSafSupport = true;
            }
        }
        // Core size 0 with an unbounded queue: refreshes run one at a time in the order submitted,
        // and the thread ends after 60 idle seconds.
        executor = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    /**
     * The context from the first call is kept for the life of the process; contexts passed later
     * are ignored.
     */
    public static synchronized VolumeRegistry getInstance(Context c) {
        if (instance == null) {
            instance = new VolumeRegistry(c);
        }
        return instance;
    }

    public void start() {
        if (scanStarted) {
            return;
        }
        scanStarted = true;
        receiver = new MountReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry file-scheme data, so without this scheme the filter would match
        // none of them.
        filter.addDataScheme("file");
        context.registerReceiver(receiver, filter);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                refreshVolumes();
                notifyStorageChanged();
            }
        };
        executor.execute(r);
    }

    /**
     * A plain string prefix test in list order, where the first match decides. A match without
     * useSaf returns null even if a later SAF volume would also match. For example, path
     * "/storage/L/a" matches volume "/storage/L".
     */
    public synchronized StorageVolume findVolume(String path) {
        for (StorageVolume volume : volumes) {
            if (path.startsWith(volume.path)) {
                if (volume.useSaf) {
                    return volume;
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Below Lollipop no volume is returned, so callers use plain file access. The path is
     * canonicalized before the prefix match.
     */
    public synchronized StorageVolume findVolume(File file) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }
        String canonicalPath = StorageUtils.canonicalPath(file);
        // 拒绝访问/data目录下的文件
        if (canonicalPath.startsWith("/data")) {
            return null;
        }
        return findVolume(canonicalPath);
    }

    /**
     * Runs on the executor. Each platform volume needs blocks and a readable directory. Primary
     * volumes and writable cards are used as they are. On KitKat and later an unwritable card is
     * replaced by the app's external files directory on it; on Lollipop and later with a tree
     * picker, the card is also added itself, flagged useSaf.
     */
    private void refreshVolumes() {
        List<StorageVolume> rawVolumes = volumeFinder.getStorageVolumes();
        if (rawVolumes.size() == 0) {
            setCachedVolumes(StorageScanner.getAllVolumes());
            // Both lists then hold the same volumes, with volumes holding a copy.
            setVolumes(getCachedVolumes());
            return;
        }
        List<StorageVolume> availableVolumes = new ArrayList<StorageVolume>();
        List<StorageVolume> writeableVolumes = new ArrayList<StorageVolume>();
        for (StorageVolume volume : rawVolumes) {
            if (StorageUtils.getBlockCount(volume.path) == 0) {
                continue;
            }
            File dir = new File(volume.path);
            if (!dir.exists() || !dir.canRead()) {
                continue;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (volume.primary) {
                    availableVolumes.add(volume);
                } else if (!StorageUtils.isWritableDir(volume.path)) {
                    // 不可写的外卡, 如getExternalFilesDir
                    StorageVolume newVolume = findExternalFilesVolume(volume);
                    if (newVolume != null) {
                        availableVolumes.add(newVolume);
                    }
                    if (hasSafSupport) {
                        // The same instance also goes into writeableVolumes, so the flag shows in
                        // the cached list too.
                        volume.useSaf = true;
                        availableVolumes.add(volume);
                    }
                } else {
                    availableVolumes.add(volume);
                }
                // On Lollipop and later every volume that passed the checks is cached, even an
                // unwritable card.
                writeableVolumes.add(volume);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (volume.primary) {
                    availableVolumes.add(volume);
                } else if (!StorageUtils.isWritableDir(volume.path)) {
                    // 不可写的外卡, 如getExternalFilesDir
                    StorageVolume newVolume = findExternalFilesVolume(volume);
                    if (newVolume != null) {
                        availableVolumes.add(newVolume);
                    }
                } else {
                    availableVolumes.add(volume);
                }
                writeableVolumes.add(volume);
            } else {
                // Before KitKat a volume counts only if its directory is writable, and it then
                // goes into both lists.
                if (dir.canWrite()) {
                    availableVolumes.add(volume);
                    writeableVolumes.add(volume);
                }
            }
        }
        setVolumes(availableVolumes);
        setCachedVolumes(writeableVolumes);
    }

    public synchronized List<StorageVolume> getCachedVolumes() {
        return new ArrayList<StorageVolume>(cachedVolumes);
    }

    private synchronized void setCachedVolumes(List<StorageVolume> volumes) {
        this.cachedVolumes = volumes;
    }

    public synchronized List<StorageVolume> getVolumes() {
        return new ArrayList<StorageVolume>(volumes);
    }

    private synchronized void setVolumes(List<StorageVolume> volumes) {
        this.volumes = volumes;
    }

    /**
     * Picks the app's external files directory that lies under the volume path and creates it if
     * missing; if several match, the last one wins. Returns null when none match or the lookup
     * throws.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private StorageVolume findExternalFilesVolume(StorageVolume volume) {
        String externalFilesPath = null;
        try {
            File[] files = context.getExternalFilesDirs(null);
            for (File f : files) {
                if (f != null && f.getPath().startsWith(volume.path)) {
                    externalFilesPath = f.getPath();
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                }
            }
        } catch (Exception e) {
        }
        if (externalFilesPath == null) {
            return null;
        }
        StorageVolume newVolume = new StorageVolume();
        newVolume.description = volume.description;
        newVolume.usb = volume.usb;
        newVolume.primary = volume.primary;
        newVolume.removable = volume.removable;
        // uuid is not copied and useSaf stays false, so this volume is always written directly.
        newVolume.path = externalFilesPath;
        return newVolume;
    }

    /**
     * Each mount or unmount queues a full refresh and broadcast. The executor runs them one after
     * another, so a burst of events gives back-to-back refreshes.
     */
    private class MountReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_MEDIA_MOUNTED.equals(action) ||
                    Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        refreshVolumes();
                        notifyStorageChanged();
                    }
                };
                executor.execute(r);
                return;
            }
        }
    }

    /**
     * Sent after every refresh, even when the volume lists are unchanged.
     */
    private void notifyStorageChanged() {
        Intent intent = new Intent("com.brivanix.kuaiya.storage_changed");
        context.sendBroadcast(intent);
    }
}
