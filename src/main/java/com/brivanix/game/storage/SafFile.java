/*
 * File subclass that sends writes (create, mkdir, delete, rename, canWrite) through the Storage
 * Access Framework document tree of a StorageVolume rather than java.io. The constructor maps the
 * path to a document uri under the volume's tree. Reads such as exists and list still use the
 * inherited File methods on the raw path. Parent and child files are built as new SafFile objects
 * on the same volume, so they stay on the document route. A SecurityException from a document call
 * becomes a false or null result, the same way File reports failure.
 */
package com.brivanix.game.storage;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import com.brivanix.game.MyApplication;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

public class SafFile extends File {
    /**
     * Kept exactly as given; getParent and the child paths are built from it with string
     * operations.
     */
    private String path;
    private Uri uri;
    private StorageVolume volume;

    public SafFile(String path, StorageVolume volume) {
        super(path);
        this.path = path;
        this.volume = volume;
        // Computed once here; it can name a document that does not exist yet, as for a file about
        // to be created.
        uri = getDocumentUriForPath(volume, path);

    }

    /**
     * Works on the stored path string alone. For example, "/a/b" gives "/a", "/a" gives the
     * separator (its slash is at index 0), and "/" gives null.
     */
    @Override
    public String getParent() {
        int index = path.lastIndexOf(separatorChar);
        if (index < 1) {
            if (path.length() > 1) {
                return separator;
            }
            return null;
        }
        return path.substring(0, index);
    }

    /**
     * Wraps the parent in a SafFile on the same volume, so the parent's operations also go through
     * documents; returns null at the root.
     */
    @Override
    public File getParentFile() {
        String parent = getParent();
        if (parent == null) {
            return null;
        }
        return new SafFile(parent, volume);
    }

    /**
     * An existing path counts as success only if it is a directory. Otherwise every missing level
     * below the volume root is created.
     */
    @Override
    public boolean mkdirs() {
        if (exists()) {
            return isDirectory();
        }
        try {
            return createDirectories(path);
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Same as mkdirs: missing ancestors are created too, not just the last level.
     */
    @Override
    public boolean mkdir() {
        if (exists()) {
            return isDirectory();
        }
        try {
            return createDirectories(path);
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * An existing file returns false, as with File. Otherwise an empty document is created under
     * the parent's uri; the parent itself is not created here.
     */
    @Override
    public boolean createNewFile() throws IOException {
        if (exists()) {
            return false;
        }
        try {
            return createFileInTree();
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Deletes the document named by the uri fixed at construction.
     */
    @Override
    public boolean delete() {
        try {
            return DocumentUtils.deleteDocument(MyApplication.getAppContext(), uri);
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Asks DocumentUtils about the document uri instead of checking filesystem permissions.
     */
    @Override
    public boolean canWrite() {
        try {
            return DocumentUtils.canWrite(MyApplication.getAppContext(), uri);
        } catch (SecurityException e) {
            return false;
        }
    }

    @Override
    public boolean renameTo(File dest) {
        // Only dest's name is used, so the document is renamed within its current directory, and
        // a dest in another directory fails as a move.
        if (!TextUtils.equals(getParent(), new File(StorageUtils.canonicalPath(dest)).getParent())) {
            return false;
        }
        try {
            // A null uri from renameDocument means failure. The stored path and uri are not
            // updated, so this object still names the old path afterwards.
            return DocumentOperations.renameDocument(MyApplication.getAppContext(), uri, dest.getName()) != null;
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Names come from the ordinary directory listing of the raw path. Each child is wrapped as a
     * SafFile on the same volume by joining path and name. Returns null when the listing fails, as
     * File does.
     */
    @Override
    public File[] listFiles() {
        String[] names = super.list();
        if (names == null) {
            return null;
        }
        File[] file = new File[names.length];
        for (int i = 0; i < file.length; ++i) {
            file[i] = new SafFile(path + separator + names[i], volume);
        }
        return file;
    }

    /**
     * The filter is given this SafFile as the directory and the bare name; only accepted names are
     * wrapped. A null filter accepts all.
     */
    @Override
    public File[] listFiles(FilenameFilter filter) {
        String[] names = list();
        if (names == null) {
            return null;
        }
        ArrayList<File> result = new ArrayList<File>();
        for (String name : names) {
            if ((filter == null) || filter.accept(this, name)) {
                result.add(new SafFile(path + separator + name, volume));
            }
        }
        return result.toArray(new File[result.size()]);
    }

    /**
     * Unlike the name filter, each child is wrapped first, so the filter receives a SafFile.
     */
    @Override
    public File[] listFiles(FileFilter filter) {
        String[] names = list();
        if (names == null) {
            return null;
        }
        ArrayList<File> result = new ArrayList<File>();
        for (String name : names) {
            SafFile file = new SafFile(path + separator + name, volume);
            if ((filter == null) || filter.accept(file)) {
                result.add(file);
            }
        }
        return result.toArray(new File[result.size()]);
    }

    /**
     * Walks down from the volume root one segment at a time, creating each missing directory as a
     * document under its parent's uri. For example, volume path "/storage/L" and path
     * "/storage/L/a/b" check "/storage/L/a" and then "/storage/L/a/b". Existence is tested with
     * plain File. It stops with false at the first creation that returns null, and levels already
     * made are kept.
     */
    private boolean createDirectories(String path) {
        String parentPath = volume.path;
        String subPath = "";
        // Assumes path begins with the volume path; the +1 skips the separator after it. If path
        // equals the root, subPath stays empty and split yields one empty name, which resolves to
        // the existing root.
        if (path.length() > volume.path.length()) {
            subPath = path.substring(volume.path.length() + 1);
        }
        String[] names = subPath.split("\\/");
        int i;
        for (i = 0; i < names.length; i++) {
            File file = new File(parentPath, names[i]);
            if (!file.exists()) {
                Uri newUri = getDocumentUriForPath(volume, parentPath);
                Uri uri = DocumentOperations.createDirectory(MyApplication.getAppContext(),
                        newUri, names[i]);
                if (uri == null) {
                    return false;
                }
            }
            // Moves down one level, so the next segment's parent uri is built from the directory
            // just checked or created.
            parentPath = parentPath + File.separator + names[i];
        }
        return true;
    }

    /**
     * Creates the document under the parent's uri, with mime type "binary" and this file's name.
     * With no parent, or a parent shorter than the volume path (above the volume root), it fails
     * without calling anything.
     */
    private boolean createFileInTree() {
        String parentPath = getParent();
        if (parentPath == null || parentPath.length() < volume.path.length()) {
            return false;
        }
        Uri newUri = getDocumentUriForPath(volume, parentPath);
        return DocumentOperations.createDocument(MyApplication.getAppContext(),
                newUri, "binary", getName()) != null;
    }

    /**
     * Uses the canonical path, or the absolute path if that throws, then maps it into the volume's
     * tree; a null volume gives null.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Uri getDocumentUri(StorageVolume volume, File file) {
        String path = null;
        try {
            path = file.getCanonicalPath();
        } catch (IOException e) {
        }
        if (path == null) {
            path = file.getAbsolutePath();
        }
        if (volume == null) {
            return null;
        }
        return getDocumentUriForPath(volume, path);
    }

    // 可以获取路径对应的URI, 但是URI不一定有效
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Uri getDocumentUriForPath(StorageVolume volume, String path) {
        // A null volume or path gives null instead of throwing.
        if (volume == null || path == null) {
            return null;
        }
        String subPath = "";
        String volumePath = volume.path;
        // The text after the volume path and one separator becomes the document-relative part; a
        // path no longer than the volume path maps to the tree root id.
        if (path.length() > volumePath.length()) {
            subPath = path.substring(volumePath.length() + 1);
        }
        // "%3A" is the encoded ':' of the tree id. For example, uuid "L", volume.path
        // "/storage/L" and path "/storage/L/a/b" give tree ".../tree/L%3A" and document id
        // "L:a/b".
        String formattedUuid = volume.uuid + "%3A";

        Uri rootUri = Uri.parse("content://com.android.externalstorage.documents/tree/" + formattedUuid);
        String documentId = volume.uuid + ":" + subPath;
        // Gives the document's uri inside the tree, which is the form document calls take when
        // access comes from a tree grant.
        return DocumentsContract.buildDocumentUriUsingTree(rootUri, documentId);
    }

}
