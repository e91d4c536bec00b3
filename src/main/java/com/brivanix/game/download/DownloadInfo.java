/*
 * Holds one download's metadata and progress, loaded from a database cursor or a Parcel or built
 * new, and turns changes into ContentValues for saving. The update methods record changed columns
 * in a bitmask; toContentValues emits only those columns and then clears the mask, so rows are
 * written incrementally. It also checks whether the finished file or extraction output exists,
 * deletes the partial .hcf file, the target and the extraction output, and computes a percentage.
 */
package com.brivanix.game.download;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.brivanix.game.util.ArchiveExtractor;
import com.brivanix.game.files.FileHelper;

import java.io.File;

public class DownloadInfo implements Parcelable {
    public String url;
    public String thumbUrl;
    public String title;
    public long createTime;
    public int taskId;
    public String path;
    public long totalBytes;
    /**
     * Stays -1 until bytes are counted; deleteFiles treats a negative value as nothing written
     * yet.
     */
    public long currentBytes = -1;

    public int status;
    public int netType;
    public int extractMode = 0;
    public String extractPath;

    /**
     * Bits are 1 status, 2 path, 4 currentBytes, 8 totalBytes, 0x10 net type and 0x20 extract
     * path. A value of -1 marks a new record whose whole row must be written.
     */
    protected int dirtyFlags;

    protected DownloadInfo(Cursor c, DownloadDbHelper.ColumnIndex ci) {
        taskId = c.getInt(ci.idColumn);
        status = c.getInt(ci.statusColumn);
        path = c.getString(ci.pathColumn);
        totalBytes = c.getLong(ci.totalBytesColumn);
        currentBytes = c.getLong(ci.currentBytesColumn);
        netType = c.getInt(ci.netColumn);
        url = c.getString(ci.urlColumn);
        thumbUrl = c.getString(ci.turlColumn);
        title = c.getString(ci.titleColumn);
        createTime = c.getLong(ci.ctColumn);
        extractMode = c.getInt(ci.extractColumn);
        extractPath = c.getString(ci.extractPathColumn);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so the two must change
     * together. extractMode and extractPath are not in the parcel, so a copy built here has mode 0
     * and a null extract path.
     */
    protected DownloadInfo(Parcel parcel) {
        url = parcel.readString();
        thumbUrl = parcel.readString();
        title = parcel.readString();
        createTime = parcel.readLong();
        taskId = parcel.readInt();
        status = parcel.readInt();
        path = parcel.readString();
        totalBytes = parcel.readLong();
        currentBytes = parcel.readLong();
        netType = parcel.readInt();
    }

    public DownloadInfo(String url, String thumbUrl, String title, boolean extract) {
        this.url = url;
        this.thumbUrl = thumbUrl;
        this.title = title;
        // -1 makes the first toContentValues call write every column. totalBytes stays -1 until
        // updateTotalBytes runs, and getProgress reports that as 0.
        dirtyFlags = -1;
        totalBytes = -1;
        status = 19;
        createTime = System.currentTimeMillis();
        extractMode = extract ? 1 : 0;
    }

    /**
     * An empty or null filename leaves path ending in the separator. Neither this method nor
     * setNetType sets a dirty bit, so their values reach the database only through a full-row
     * write.
     */
    public void setPath(String dir, String filename) {
        if (!TextUtils.isEmpty(filename))
            path = dir + File.separator + filename;
        else
            path = dir + File.separator;
    }

    public void setNetType(int type) {
        netType = type;
    }

    protected synchronized void updateStatus(int status) {
        if (status != this.status) {
            dirtyFlags |= 1;
            this.status = status;
        }
    }

    protected synchronized void updateNetType(int type) {
        if (type != this.netType) {
            dirtyFlags |= 0X10;
            netType = type;
        }
    }

    /**
     * Adds a delta instead of setting a value; a zero delta leaves the mask untouched.
     */
    protected synchronized void addCurrentBytes(long len) {
        if (len != 0) {
            dirtyFlags |= 4;
            currentBytes += len;
        }
    }

    protected synchronized void updateCurrentBytes(long currentBytes) {
        if (currentBytes != this.currentBytes) {
            dirtyFlags |= 4;
            this.currentBytes = currentBytes;
        }
    }

    protected synchronized void updateTotalBytes(long totalBytes) {
        if (totalBytes != this.totalBytes) {
            dirtyFlags |= 8;
            this.totalBytes = totalBytes;
        }
    }

    protected synchronized void updatePath(String path) {
        if (!TextUtils.equals(path, this.path)) {
            dirtyFlags |= 2;
            this.path = path;
        }
    }

    protected synchronized void updateExtractPath(String path) {
        if (!TextUtils.equals(path, this.extractPath)) {
            dirtyFlags |= 0x20;
            this.extractPath = path;
       }
    }

    /**
     * After updateStatus and addCurrentBytes the mask is 5, so only status and currentbytes are
     * emitted. A mask of 0 returns null, so callers must treat null as nothing to save. The mask
     * is cleared in every branch, so each change is reported only once.
     */
    protected synchronized ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        if (dirtyFlags == -1) {
            values.put("url", url);
            values.put("turl", thumbUrl);
            values.put("title", title);
            values.put("totalbytes", totalBytes);
            values.put("net", netType);
            values.put("currentbytes", currentBytes);
            values.put("status", status);
            values.put("ct", createTime);
            values.put("path", path);
            values.put("extract", extractMode);
            values.put("extract_path", extractPath);
        } else if (dirtyFlags != 0) {
            if ((dirtyFlags & 0X04) == 0X04) {
                values.put("currentbytes", currentBytes);
            }
            if ((dirtyFlags & 0X02) == 0X02) {
                values.put("path", path);
            }
            if ((dirtyFlags & 0X08) == 0X08) {
                values.put("totalbytes", totalBytes);
            }
            if ((dirtyFlags & 0X01) == 0X01) {
                values.put("status", status);
            }
            if ((dirtyFlags & 0X10) == 0X10) {
                values.put("net", netType);
            }
            if ((dirtyFlags & 0X20) == 0X20) {
                values.put("extract_path", extractPath);
            }
        } else {
            values = null;
        }
        dirtyFlags = 0;
        return values;
    }

    /**
     * Status 0 counts as downloaded only if the output exists. In extract mode 1 the extraction
     * path is checked through DownloadManager.isFileReady; otherwise path must be an existing
     * regular file.
     */
    protected boolean isDownloaded() {
        boolean ret = false;
        if (status == 0) {
            if (extractMode == 1) {
                if (extractPath != null) {
                    ret = DownloadManager.isFileReady(extractPath);
                }
            } else {
                File file = FileHelper.getFile(path);
                ret = file.exists() && file.isFile();
            }
        }
        return ret;
    }

    /**
     * Keeps the .hcf file when status is 0.
     */
    protected void deleteTempFile() {
        if (status != 0) {
            FileHelper.getFile(path + ".hcf").delete();
        }
    }

    private void deleteExtractDir() {
        if (extractPath == null) {
            return;
        }
        File file = FileHelper.getFile(extractPath);
        if (file.isDirectory()) {
            ArchiveExtractor.deleteDir(extractPath);
        } else {
            file.delete();
        }
    }

    /**
     * Does nothing while currentBytes is negative. Otherwise it removes the .hcf file, the target
     * file and the extraction output, whether that output is a directory tree or a single file.
     */
    protected void deleteFiles() {
        if (currentBytes >= 0) {
            FileHelper.getFile(path + ".hcf").delete();
            FileHelper.getFile(path).delete();
            deleteExtractDir();
        }
    }

    public static final Parcelable.Creator<DownloadInfo> CREATOR = new Parcelable.Creator<DownloadInfo>() {
        @Override
        public DownloadInfo createFromParcel(Parcel parcel) {
            return new DownloadInfo(parcel);
        }

        @Override
        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(thumbUrl);
        dest.writeString(title);
        dest.writeLong(createTime);
        dest.writeInt(taskId);
        dest.writeInt(status);
        dest.writeString(path);
        dest.writeLong(totalBytes);
        dest.writeLong(currentBytes);
        dest.writeInt(netType);
    }

    /**
     * Returns a whole percentage: 512 of 2048 bytes gives 25. A total of 0 or less gives 0. The
     * product is computed as a long, so large sizes do not overflow before the division.
     */
    public int getProgress() {
        if (totalBytes > 0) {
            return (int) (currentBytes * 100 / totalBytes);
        }
        return 0;
    }
}
