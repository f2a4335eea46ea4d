/*
 * Creates and opens the one-table database used by DBAdapter; uninstalled_apps has an
 * auto-incrementing _id plus package name and timestamp columns.
 */
package com.belnotix.ninja.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME="cashninja_db";
    private static final int DATABASE_VERSION=1;

    public static final String CREATE_UNINSTALL_APPS = "create table if not exists uninstalled_apps" +
            " (_id integer primary key autoincrement, "+
            "pkg_name text,"+
            "timestamp text);";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_UNINSTALL_APPS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Reruns the create statement; because of "if not exists" an existing table and its rows
        // are kept.
        onCreate(db);
    }

}
