/*
 * Wraps the writable SQLite database opened through DBHelper and offers insert, read and delete on
 * the uninstalled_apps table. Callers must call open before any other method, because dbHelper and
 * database are null until then, and close when done.
 */
package com.belnotix.ninja.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.belnotix.ninja.datamodels.App;

public class DBAdapter {
    private Context context;
    private DBHelper dbHelper;
    private SQLiteDatabase database;

    public DBAdapter(Context context){
        this.context=context;
    }

    public void close(){
        dbHelper.close();
    }
    /**
     * Each call builds a new helper and replaces the earlier one; returning this lets open be
     * chained.
     */
    public DBAdapter open() throws SQLException {
         dbHelper=new DBHelper(context);
         database=dbHelper.getWritableDatabase();
        return this;
    }

    /*
    Insert Functions
     */
    public void insertUninstalledApp(App app){
        ContentValues cv=new ContentValues();
        cv.put("pkg_name",app.getPkgName());
        cv.put("timestamp",app.getTimestamp());
        database.insert("uninstalled_apps",null,cv);
    }
    /*
    Get Function
     */
    public Cursor getUninstalledApps(){
        // Null arguments select every column and every row in no set order; the caller must close
        // the returned cursor.
        return database.query("uninstalled_apps",null,null,null,null,null,null);
    }

    /*
    Delete Function
     */
    public void deleteUninstalledApp(String name){
        try{
            database.delete("uninstalled_apps","pkg_name=?",new String[]{name});
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
