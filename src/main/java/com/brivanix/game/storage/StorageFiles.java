/*
 * Opens output streams for a File. If VolumeRegistry maps the file to a volume flagged for SAF,
 * the stream comes from a content resolver file descriptor on the document uri; otherwise it is an
 * ordinary file stream. Callers get a plain OutputStream either way, and failures surface as
 * FileNotFoundException.
 */
package com.brivanix.game.storage;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.brivanix.game.MyApplication;
import com.brivanix.game.files.FileHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class StorageFiles {
    /**
     * Truncating write; the same as append set to false.
     */
    public static OutputStream openOutputStream(File file)
            throws FileNotFoundException {
	return openOutputStream(file, false);
    }

    /**
     * Append mode "wa" applies only when the file already exists. Otherwise a missing file is
     * created first, through SafFile when given one, or through FileHelper's file for the same
     * absolute path. It is then opened with mode "w".
     */
    public static OutputStream openOutputStream(File file, boolean append)
            throws FileNotFoundException {
        StorageVolume volume = VolumeRegistry.getInstance(MyApplication.getAppContext()).findVolume(file);
        if (volume != null) {
            OutputStream os = null;
            try {
                Uri uri = SafFile.getDocumentUri(volume, file);
                if (append && file.exists()) {
                    ParcelFileDescriptor pfd = MyApplication.getAppContext().getContentResolver().openFileDescriptor(uri, "wa");
                    os = new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
                    return os;
                } else if (!file.exists()) {
                    try {
                        if (file instanceof SafFile) {
                            file.createNewFile();
                        } else {
                            FileHelper.getFile(file.getAbsolutePath()).createNewFile();
                        }
                    } catch (IOException e) {
                        // An IOException from creation and a SecurityException from the resolver
                        // are both reported as FileNotFoundException, the only checked exception
                        // the method declares.
                        throw new FileNotFoundException();
                    }
                }
                ParcelFileDescriptor pfd = MyApplication.getAppContext().getContentResolver().openFileDescriptor(uri, "w");
                os = new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
                return os;
            } catch (SecurityException e) {
                throw new FileNotFoundException();
            }

        } else {
            // No SAF volume: append goes straight to FileOutputStream.
            return new FileOutputStream(file, append);
        }
    }
    /**
     * Opens read-write without truncating and moves the stream's channel to position, so writes
     * overwrite from that offset. On the plain branch MODE_CREATE creates a missing file. If
     * seeking throws, the stream is still returned, left at offset 0.
     */
    public static OutputStream openOutputStreamAt(File file, long position)
            throws FileNotFoundException {
        StorageVolume volume = VolumeRegistry.getInstance(MyApplication.getAppContext()).findVolume(file);
        OutputStream os = null;
        if (volume != null) {
            try {
                Uri uri = SafFile.getDocumentUri(volume, file);
                ParcelFileDescriptor pfd = MyApplication.getAppContext().getContentResolver().openFileDescriptor(uri, "rw");
                os = new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
            } catch (SecurityException e) {
                throw new FileNotFoundException();
            }

        } else {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
            os = new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
        }

        // Both branches build an AutoCloseOutputStream, so this cast holds.
        FileChannel channel = ((ParcelFileDescriptor.AutoCloseOutputStream) os).getChannel();
        if (channel != null) {
            try {
                channel.position(position);
            } catch (IOException e) {
            }
        }
        return os;
    }

}
