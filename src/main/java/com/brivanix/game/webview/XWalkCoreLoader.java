/*
 * Downloads, unpacks and tracks a native library bundle for the device's ABI in an app-private
 * directory. A lock file holds a status (1 while a download is under way, 2 once both libraries
 * are extracted), the chosen ABI and a revision. isInstalled and installLibraries accept an
 * install only with status 2, a supported ABI, revision at least 1 and both .so files present.
 * installInBackground runs installLibraries on a thread pool, and only below API level M. A
 * download resumes from a partial .dm file with an HTTP Range request, is renamed to lib.zip and
 * extracted, and a failed extraction gets one fresh download.
 */
package com.brivanix.game.webview;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.brivanix.game.thread.ThreadPools;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class XWalkCoreLoader {

    /**
     * hasAllLibraries needs both names to exist as regular files in the extract directory, so a
     * zip that lacks either one counts as a failed install.
     */
    private static final String[] requiredLibraries = {"libxwalkcore.so", "libxwalkdummy.so"};

    /**
     * Set only after a check or install succeeds; isAvailable uses it as a shortcut but still
     * rechecks the files.
     */
    private static boolean loaded = false;
    /**
     * Set before the installer runs, so initialize does its work at most once per process, even if
     * that work fails.
     */
    private static boolean initStarted = false;

    /**
     * downloadLibrary takes the first ABI in the device's list that has an entry here, so a device
     * listing arm64-v8a before armeabi-v7a gets the v8 bundle.
     */
    private static final JSONObject downloadUrls = new JSONObject();

    static {
        try {
            downloadUrls.put("armeabi-v7a", "https://downloads.example/jtest/xwalk_armv7a.zip");
            downloadUrls.put("arm64-v8a", "https://downloads.example/jtest/xwalk_armv8.zip");
        } catch (JSONException e) {
        }
    }

    public static synchronized void initialize(Context context) {
        if (initStarted) {
            return;
        }

        initStarted = true;

        NativeLibDirInstaller nativeLibDirInstaller = new NativeLibDirInstaller(context);

        nativeLibDirInstaller.install(getExtractDir(context));
    }

    /**
     * When the flag is unset, this falls back to isInstalled, which reads the lock file and may
     * set loaded itself.
     */
    public static boolean isAvailable(Context context) {
        if (loaded && hasAllLibraries(context)) {
            return true;
        }
        if (isInstalled(context))
            return true;
        return false;
    }

    private static File getExtractDir(Context context) {
        return context.getDir("extracted_xwalkcore", Context.MODE_PRIVATE);
    }

    // Lock file format: status, ABI name and revision, one per line.
    private static LockRecord readLockRecord(File lockFile) {
        BufferedReader reader = null;
        // A missing file or an unreadable status line leaves the defaults (status 0, empty name,
        // revision 0), which fail every install check; fields parsed before an error keep their
        // values.
        LockRecord ret = new LockRecord();
        ret.lockFile = lockFile;
        try {
            reader = new BufferedReader(new FileReader(lockFile));
            ret.status = Integer.valueOf(reader.readLine());
            ret.libraryName = reader.readLine();
            String rsvText = reader.readLine();
            if (!TextUtils.isEmpty(rsvText)) {
                ret.revision = Integer.valueOf(rsvText);
            }
        } catch (IOException | NumberFormatException e) {
        } finally {
            closeQuietly(reader);
        }
        return ret;
    }

    private static boolean hasAllLibraries(Context context) {
        File extractDir = getExtractDir(context);

        for (String lib : requiredLibraries) {
            File extractFile = new File(extractDir, lib);
            if (!extractFile.exists() || !extractFile.isFile()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Static synchronized, like installLibraries, so the check never runs in the middle of an
     * install.
     */
    static synchronized boolean isInstalled(Context context) {
        File extractDir = getExtractDir(context);
        File lockFile = new File(extractDir, ".lock");

        LockRecord lock = readLockRecord(lockFile);
        List<String> abis = AbiHelper.getSupportedAbis(context);
        boolean result = true;

        // For example, a lock reading "1", "arm64-v8a", "1" fails on its status, because 1 marks a
        // download that never reached extraction.
        if (!hasAllLibraries(context) || lock.status != 2 || !abis.contains(lock.libraryName) ||
                lock.revision < 1) {
            result = false;
        }

        if (result) {
            loaded = true;
        }

        return result;
    }

    public static boolean isLegacyDevice() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    public static void installInBackground(final Context context) {
        if (!isLegacyDevice())
            return;

        ThreadPools.normalExecutor.submit(new Runnable() {
            @Override
            public void run() {
                installLibraries(context);
            }
        });
    }

    /**
     * Returns true only once both libraries are on disk and the lock records status 2.
     */
    static synchronized boolean installLibraries(Context context) {
        File extractDir = getExtractDir(context);
        File lockFile = new File(extractDir, ".lock");
        LockRecord lock = readLockRecord(lockFile);
        List<String> abis = AbiHelper.getSupportedAbis(context);
        boolean result = true;

        if (hasAllLibraries(context) && lock.status == 2 && abis.contains(lock.libraryName) &&
                lock.revision >= 1) {
            loaded = true;
            return true;
        }

        // A fresh install (empty name, revision 0) or an unsupported recorded ABI clears the
        // extract directory, including the lock file and any partial download, before downloading.
        if (!abis.contains(lock.libraryName) || lock.revision != 1) {
            File[] files = extractDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
        }

        // The first attempt reuses an existing lib.zip; if it is missing or its extraction fails
        // or lacks a library, a second call with redownload true deletes it and fetches again.
        File libZip = downloadLibrary(lock, abis, extractDir, false);
        if (libZip == null || !libZip.exists()) {
            result = false;
        } else {
            try {
                unzip(libZip, extractDir);
                if (hasAllLibraries(context)) {
                    lock.status = 2;
                    writeLockRecord(lock);
                    loaded = true;
                    return true;
                }
            } catch (IOException e) {
            }

            libZip = downloadLibrary(lock, abis, extractDir, true);
            if (libZip == null || !libZip.exists()) {
                result = false;
            } else {
                try {
                    unzip(libZip, extractDir);
                    if (hasAllLibraries(context)) {
                        lock.status = 2;
                        writeLockRecord(lock);
                        loaded = true;
                        return true;
                    }
                } catch (IOException e) {
                }

                result = false;
            }
        }

        return result;
    }

    private static File downloadLibrary(LockRecord lock, List<String> abis, File extractDir,
                                        boolean redownload) {
        File libZip = new File(extractDir, "lib.zip");
        if (libZip.exists() && !redownload) {
            return libZip;
        } else {
            libZip.delete();
        }

        String libName = null;
        String downloadUrl = null;
        for (String abi : abis) {
            String url = downloadUrls.optString(abi);
            if (!TextUtils.isEmpty(url)) {
                libName = abi;
                downloadUrl = url;
                break;
            }
        }

        // With no mapped ABI this returns null, which installLibraries treats as failure.
        if (TextUtils.isEmpty(downloadUrl)) {
            return null;
        }

        File downloadFile = new File(extractDir, "lib.zip.dm");

        // A partial download for a different ABI is dropped, so a resumed request never appends
        // bytes to another bundle's file.
        if (!TextUtils.equals(lock.libraryName, libName)) {
            downloadFile.delete();
        }

        // Status 1 is written before any network I/O, so an interrupted run leaves a record that
        // fails the install checks but lets the next run resume this ABI's .dm file.
        lock.status = 1;
        lock.libraryName = libName;
        lock.revision = 1;
        if (!writeLockRecord(lock)) {
            return null;
        }

        InputStream in = null;
        BufferedOutputStream out = null;
        try {
            if (!downloadFile.exists()) {
                downloadFile.createNewFile();
            }

            HttpURLConnection con = (HttpURLConnection) (new URL(downloadUrl)).openConnection();
            con.setUseCaches(false);
            // Resume a partial download
            if (downloadFile.length() > 0) {
                // For example, 40000 bytes already on disk sends "bytes=40000-".
                con.addRequestProperty("Range", "bytes=" + downloadFile.length() + "-");
            }

            con.connect();
            // A zero-length body is taken to mean the partial file is already complete, so it is
            // renamed as is.
            if (con.getContentLength() == 0) {
                downloadFile.renameTo(libZip);
                return libZip;
            }

            in = con.getInputStream();
            // The file is appended to only when the server answers 206 Partial Content; any other
            // status, such as a 200 that ignores the Range header, truncates it and writes the
            // full body.
            out = new BufferedOutputStream(new FileOutputStream(downloadFile, con.getResponseCode() == HttpURLConnection.HTTP_PARTIAL));

            byte[] b = new byte[8096];
            int len;
            while ((len = in.read(b)) != -1) {
                out.write(b, 0, len);
            }

            // Closing before the rename flushes the buffered bytes, and nulling the stream keeps
            // the finally block from closing it again.
            closeQuietly(out);
            out = null;
            downloadFile.renameTo(libZip);
            return libZip;
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }

        // After an exception the returned file may not exist; installLibraries checks exists()
        // before using it.
        return libZip;
    }

    /**
     * In-memory form of the lock file; lockFile is where writeLockRecord saves it.
     */
    private static class LockRecord {
        public File lockFile;
        public int status;
        public String libraryName = "";
        public int revision = 0;
    }

    private static void unzip(File zipFile, File dir) throws IOException {
        ZipInputStream zin = null;
        FileOutputStream out = null;
        try {
            zin = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                String name = entry.getName();
                // Each entry's canonical path must lie inside dir; an entry such as "../x" throws
                // and stops the extraction.
                if (!new File(dir, name).getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    throw new IOException();
                }
                if (entry.isDirectory()) {
                    // Drops the trailing slash of a directory entry before creating the directory.
                    name = name.substring(0, name.length() - 1);
                    File outFile = new File(dir, name);
                    outFile.mkdirs();
                } else {
                    File outFile = new File(dir, name);
                    // Deleting first replaces a file left by an earlier extraction rather than
                    // reusing it.
                    outFile.delete();
                    outFile.createNewFile();
                    out = new FileOutputStream(outFile);
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = zin.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }

                    out.flush();
                    out.close();
                }
            }
        } catch (FileNotFoundException e) {
            // Both catches throw a bare IOException, so installLibraries sees only that extraction
            // failed.
            throw new IOException();
        } catch (IOException e) {
            throw new IOException();
        } finally {
            closeQuietly(zin);
            closeQuietly(out);
        }
    }

    /**
     * Writes the three lines readLockRecord expects, with no newline after the revision; false on
     * any I/O error makes downloadLibrary abort before the network step.
     */
    private static boolean writeLockRecord(LockRecord record) {
        FileWriter writer = null;
        try {
            record.lockFile.createNewFile();
            writer = new FileWriter(record.lockFile);
            writer.write(String.valueOf(record.status));
            writer.write("\n");
            writer.write(record.libraryName);
            writer.write("\n");
            writer.write(String.valueOf(record.revision));
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(writer);
        }
    }

    /**
     * Accepts null and ignores any Throwable from close, so finally blocks can call it on streams
     * that were never opened.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (Throwable e) {
        }
    }
}
