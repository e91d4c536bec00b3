/*
 * Extracts zip archives into a directory, writing each entry as it streams past, and removes
 * directory trees depth-first.
 */
package com.brivanix.game.util;

import com.brivanix.game.files.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks zip archives and deletes directory trees.
 */
public class ArchiveExtractor {

    /**
     * Unzips zip into destDir, creating it. An entry whose path would land outside destDir fails
     * the whole extraction.
     */
    public static void extract(File zip, File destDir) throws IOException {
        // The trailing separator stops a sibling such as dest-other from passing the prefix test
        // for dest.
        String root = destDir.getCanonicalPath() + File.separator;
        ZipInputStream zin = new ZipInputStream(new FileInputStream(zip));
        try {
            destDir.mkdirs();
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File outFile = new File(destDir, entry.getName());
                // Canonical paths resolve ".." segments and symlinks before the check, so an entry
                // like ../x is caught. Files written before a rejected entry stay on disk.
                if (!outFile.getCanonicalPath().startsWith(root)) {
                    throw new IOException("zip entry outside target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    outFile.mkdirs();
                    continue;
                }
                // Parents are created because an archive may list files without separate directory
                // entries.
                outFile.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(outFile);
                try {
                    int len;
                    // ZipInputStream's read stops at the end of the current entry, so each file
                    // gets only its own bytes.
                    while ((len = zin.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            zin.close();
        }
    }

    /**
     * Deletes path and everything below it, on storage volumes too.
     */
    public static void deleteDir(String path) {
        delete(FileHelper.getFile(path));
    }

    /**
     * Children go first because a directory must be empty before delete succeeds. Failed deletes
     * are ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
