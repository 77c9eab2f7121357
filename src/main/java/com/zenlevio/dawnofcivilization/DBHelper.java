/*
 * Holds one shared SQLiteOpenHelper at schema version 1. getInstance builds it on the first call,
 * and closeInstance closes and clears it so the next getInstance call builds a new one.
 */
package com.zenlevio.dawnofcivilization;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    private static DBHelper dbHelper;

    private DBHelper(Context context, String database_name) {
        super(context, database_name, null, 1);
    }

    /**
     * The database name only matters on the first call; later calls return the existing helper
     * whatever name they pass.
     */
    public synchronized static DBHelper getInstance(Context context, String database_name) {
        if (dbHelper == null) dbHelper = new DBHelper(context, database_name);
        return dbHelper;
    }

    public synchronized static void closeInstance() {
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
