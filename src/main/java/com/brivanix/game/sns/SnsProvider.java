/*
 * Exposes a SQLite database through a content provider with two URI shapes. contacts/<table> reads
 * and writes a per-name contact table joined against the shared profiles table, and profile maps
 * straight onto profiles. onCreate must run before any other call, since it registers the patterns
 * and builds the helper and the table set. Every contacts operation first makes sure its table
 * exists and records created names in that shared set. Inserts on both shapes act as
 * insert-or-update keyed on the uid column.
 */
package com.brivanix.game.sns;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashSet;
import java.util.List;

public class SnsProvider extends ContentProvider {
    private SnsDatabaseHelper dbHelper;

    public static String contactsPath = "contacts";
    public static String profilePath = "profile";

    /**
     * Code 1 needs exactly one segment after contacts, so the bare contactsUri does not match;
     * callers append a table name, as in contacts/abc.
     */
    private UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Names of contact tables this provider instance has already created, so the CREATE statement
     * runs at most once per name; it is locked on itself because provider calls can arrive on
     * several threads.
     */
    private HashSet<String> updatedTables;

    public static Uri contactsUri = Uri.parse("content://com.brivanix.game.sns/" + contactsPath);
    public static Uri profileUri = Uri.parse("content://com.brivanix.game.sns/" + profilePath);

    @Override
    public boolean onCreate() {
        matcher.addURI("com.brivanix.game.sns", contactsPath + "/*", 1);
        matcher.addURI("com.brivanix.game.sns", profilePath, 2);
        dbHelper = new SnsDatabaseHelper(getContext());
        updatedTables = new HashSet<>();
        return true;
    }

    private String getTableName(Uri uri) {
        List<String> paths = uri.getPathSegments();
        // quoted as an identifier so the path segment cannot inject SQL
        return "\"" + paths.get(1).replace("\"", "\"\"") + "\"";
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        int matchedPattern = matcher.match(uri);
        Cursor cursor = null;
        if (matchedPattern == 1) {     //contacts
            SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
            String tableName = getTableName(uri);
            synchronized (updatedTables) {
                if (!updatedTables.contains(tableName)) {
                    dbHelper.createContactTable(tableName);
                    updatedTables.add(tableName);
                }
            }
            // Every "contact" in the template is replaced, both the FROM table and the column
            // qualifiers. The LEFT JOIN keeps contacts with no matching profile, and their profile
            // columns come back null. Projection, selection and sort order are not applied in this
            // branch.
            String queryContacts = "SELECT contact.*,profiles.* FROM contact LEFT JOIN profiles ON contact.c_uid=profiles.p_uid".replace("contact", tableName);
            cursor = sqLiteDatabase.rawQuery(queryContacts, null);
        } else if (matchedPattern == 2) {  //profile
            SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
            cursor = sqLiteDatabase.query("profiles", projection, selection, selectionArgs, null, null, sortOrder);
        } else {
            // Only query throws for an unknown URI; insert, delete and update return null or 0
            // instead.
            throw new UnsupportedOperationException("Unknown URi " + uri);
        }

        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        int matchedPattern = matcher.match(uri);
        if (matchedPattern == 1) { //contacts
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
            String tableName = getTableName(uri);
            synchronized (updatedTables) {
                if (!updatedTables.contains(tableName)) {
                    dbHelper.createContactTable(tableName);
                    updatedTables.add(tableName);
                }
            }
            try {
                // A duplicate c_uid makes insertOrThrow throw, and the existing row is then
                // updated with the same values. The method returns null in every case.
                sqLiteDatabase.insertOrThrow(tableName, null, values);
            } catch (SQLException e) {
                String uid = values.getAsString("c_uid");
                sqLiteDatabase.update(tableName, values, "c_uid=?", new String[]{uid});
            }
        } else if (matchedPattern == 2) { //profile
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
            try {
                // The same insert-then-update fallback applies here, keyed on p_uid.
                sqLiteDatabase.insertOrThrow("profiles", null, values);
            } catch (SQLException e) {
                String uid = values.getAsString("p_uid");
                sqLiteDatabase.update("profiles", values, "p_uid=?", new String[]{uid});
            }

        }
        return null;
    }


    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        int matchedPattern = matcher.match(uri);
        if (matchedPattern == 1) { //contacts
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
            String tableName = getTableName(uri);
            synchronized (updatedTables) {
                if (!updatedTables.contains(tableName)) {
                    dbHelper.createContactTable(tableName);
                    updatedTables.add(tableName);
                }
            }
            // Returns the number of rows removed; a null selection removes every row of the table.
            return sqLiteDatabase.delete(tableName, selection, selectionArgs);
        } else if (matchedPattern == 2) {
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
            return sqLiteDatabase.delete("profiles", selection, selectionArgs);
        }
        return 0;

    }


    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        int matchedPattern = matcher.match(uri);
        if (matchedPattern == 1) { //contacts
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
            String tableName = getTableName(uri);
            synchronized (updatedTables) {
                if (!updatedTables.contains(tableName)) {
                    dbHelper.createContactTable(tableName);
                    updatedTables.add(tableName);
                }
            }
            // Returns the number of rows changed, or 0 when the selection matches nothing.
            return sqLiteDatabase.update(tableName, values, selection, selectionArgs);
        } else if (matchedPattern == 2) {
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
            return sqLiteDatabase.update("profiles", values, selection, selectionArgs);
        }
        return 0;
    }
}
