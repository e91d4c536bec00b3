/*
 * Opens the sns.db SQLite file at version 1. onCreate builds only the shared profiles table.
 * Contact tables are created later, one per name, on demand.
 */
package com.brivanix.game.sns;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SnsDatabaseHelper extends SQLiteOpenHelper {
    private static int databaseVersion = 1;

    public SnsDatabaseHelper(Context context) {
        super(context, "sns.db", null, databaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        String createProfileTable = "CREATE TABLE profiles (p_uid TEXT PRIMARY KEY, p_tm INTEGER, p_pf TEXT); ";
        sqLiteDatabase.execSQL(createProfileTable);
    }

    public void createContactTable(String tableName) {
        // The template holds "contact" once, so only the table name is swapped in; IF NOT EXISTS
        // makes repeated calls for the same name no-ops.
        String createContactsTable = "CREATE TABLE IF NOT EXISTS contact (c_uid TEXT PRIMARY KEY, c_ct TEXT); ".replace("contact", tableName);
        getWritableDatabase().execSQL(createContactsTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
