/*
 * Keeps download records in the SQLite table "d" of database "dl.db", one row per task, and maps
 * rows to DownloadInfo through a ColumnIndex resolved once per cursor. All the data methods are
 * synchronized on the helper, so reads and writes from several threads run one at a time. Both
 * onCreate and onUpgrade drop and rebuild the table, so any change of the schema version erases
 * every stored record.
 */
package com.brivanix.game.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DownloadDbHelper extends SQLiteOpenHelper {

    DownloadDbHelper(Context context) {
        // Version 3: raising this number runs onUpgrade, which deletes all existing rows rather
        // than migrating them.
        super(context, "dl.db", null, 3);
    }

    /**
     * Reads every row with no SQL condition and filters in Java, so the cost is a full table scan;
     * a null filter keeps all rows, and the order is whatever SQLite returns because no orderBy is
     * given.
     */
    public synchronized List<DownloadInfo> queryRecords(RecordFilter filter) {
        List<DownloadInfo> items = new ArrayList<DownloadInfo>();
        Cursor cursor = getReadableDatabase().query("d", null, null, null, null, null, null);
        if (cursor != null) {
            // Column positions are looked up once per cursor and reused for every row.
            ColumnIndex col = ColumnIndex.fromCursor(cursor);
            while (cursor.moveToNext()) {
                DownloadInfo info = new DownloadInfo(cursor, col);
                if (filter != null) {
                    if (!filter.matches(info)) {
                        continue;
                    }
                }
                items.add(info);
            }
            cursor.close();
        }
        return items;
    }

    /**
     * Returns the oldest row (lowest ct) with this url, or null; the url index is not unique, so
     * several rows may share a url. The finally block closes the cursor even when a row is
     * returned.
     */
    public synchronized DownloadInfo findByUrl(String url) {

        Cursor cursor = getReadableDatabase().query("d", null, "url=?", new String[]{url}, null, null, "ct ASC ");
        if (cursor != null) {
            try {
                ColumnIndex col = ColumnIndex.fromCursor(cursor);
                if (cursor.moveToNext()) {
                    return new DownloadInfo(cursor, col);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns the row whose _id matches, or null; the id is bound as a string argument.
     */
    public synchronized DownloadInfo findById(int id) {
        Cursor cursor = getReadableDatabase().query("d", null, "_id=?", new String[]{String.valueOf(id)}, null, null, null);
        if (cursor != null) {
            try {
                ColumnIndex col = ColumnIndex.fromCursor(cursor);
                if (cursor.moveToNext()) {
                    return new DownloadInfo(cursor, col);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * When toContentValues yields nothing, no row is written and taskId is left unchanged.
     * Otherwise taskId takes the new row id, which SQLiteDatabase.insert returns as -1 on failure.
     */
    public synchronized DownloadInfo insert(DownloadInfo info) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = info.toContentValues();
        if (null != values && 0 != values.size()) {
            int id = (int) db.insert("d", null, values);
            info.taskId = id;
        }
        return info;
    }

    /**
     * The id is joined into the where clause, and taskId is set to id even when no values were
     * written, so the returned record carries that id in every case.
     */
    public synchronized DownloadInfo updateById(DownloadInfo info, int id) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = info.toContentValues();
        if (null != values && 0 != values.size()) {
            db.update("d", values, "_id" + "=" + id, null);
        }
        info.taskId = id;
        return info;
    }

    /**
     * Rows with status above 1, oldest first. onWifi limits this to rows whose "net" is 0.
     */
    public synchronized List<DownloadInfo> queryPending(boolean onWifi) {
        List<DownloadInfo> items = new ArrayList<DownloadInfo>();
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = null;
        // The two queries differ only in the extra "net=0" condition; both sort by ct so older
        // records come first.
        if (onWifi) {
            cursor = db.query("d", null,
                    "status>?"
                            + " AND " + "net" + "=?",
                    new String[]{String.valueOf(1), String.valueOf(0)}, null, null, "ct ASC ");
        } else {
            cursor = db.query("d", null,
                    "status>?",
                    new String[]{String.valueOf(1)}, null, null, "ct ASC ");
        }
        if (cursor != null) {
            ColumnIndex col = ColumnIndex.fromCursor(cursor);
            while (cursor.moveToNext()) {
                items.add(new DownloadInfo(cursor, col));
            }
            cursor.close();
        }
        return items;
    }

    /**
     * All deletes run in one transaction, so they commit together or not at all; ids with no row
     * are skipped silently. A null array throws inside the try, and the finally ends the
     * transaction without committing.
     */
    public synchronized void deleteByIds(int[] ids) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (int id : ids) {
                db.delete("d", "_id=?", new String[]{String.valueOf(id)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh database and an upgraded one get the same schema.
        createSchema(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion is not consulted; every upgrade rebuilds the table from scratch.
        createSchema(db);
    }

    /**
     * Drops before creating, so it works whether or not the table and index already exist; the url
     * index serves findByUrl. SQL errors are rethrown unchanged.
     */
    private void createSchema(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS d");
            db.execSQL("CREATE TABLE d("
                    + "_id INTEGER PRIMARY KEY autoincrement, "
                    + "ct INTEGER, "
                    + "net INTEGER, "
                    + "url TEXT, "
                    + "turl TEXT, "
                    + "path TEXT, "
                    + "totalbytes INTEGER, "
                    + "currentbytes INTEGER, "
                    + "status INTEGER, "
                    + "extract INTEGER, "
                    + "extract_path TEXT, "
                    + "title TEXT "
                    + ")");
            db.execSQL("DROP INDEX IF EXISTS url_index");
            db.execSQL("CREATE INDEX url_index ON d(url)");
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * Holds column positions for one cursor; getColumnIndex gives -1 for an absent column, but the
     * queries here select all columns.
     */
    public static class ColumnIndex {

        public int idColumn;    //Id

        public int ctColumn;        //创建时间

        public int urlColumn;       //资源路径

        public int turlColumn;       //缩略图地址

        public int pathColumn;          //文件存储路径

        public int extractColumn;   //是否是压缩文件， 1为是，0是普通文件

        public int extractPathColumn; //解压路径

        public int totalBytesColumn;  //文件大小

        public int currentBytesColumn;//已经下载文件大小

        public int statusColumn;      //下载的状态

        public int titleColumn;

        public int netColumn;

        public static ColumnIndex fromCursor(Cursor cursor) {
            ColumnIndex col = new ColumnIndex();
            col.idColumn = cursor.getColumnIndex("_id");
            col.urlColumn = cursor.getColumnIndex("url");
            col.turlColumn = cursor.getColumnIndex("turl");
            col.pathColumn = cursor.getColumnIndex("path");
            col.totalBytesColumn = cursor.getColumnIndex("totalbytes");
            col.ctColumn = cursor.getColumnIndex("ct");
            col.currentBytesColumn = cursor.getColumnIndex("currentbytes");
            col.statusColumn = cursor.getColumnIndex("status");
            col.titleColumn = cursor.getColumnIndex("title");
            col.netColumn = cursor.getColumnIndex("net");
            col.extractColumn = cursor.getColumnIndex("extract");
            col.extractPathColumn = cursor.getColumnIndex("extract_path");
            return col;
        }
    }

    /**
     * Per-row predicate used by queryRecords; returning false leaves the row out.
     */
    interface RecordFilter {
        boolean matches(DownloadInfo info);
    }
}
