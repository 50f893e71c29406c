/*
 * Opens the SQLite file taxista.db at schema version 1. It holds two identically shaped tables,
 * pkg_in and pkg_out, each with an autoincrement ID and a PACKAGE text column. onCreate runs both
 * create statements; onUpgrade drops both tables and recreates them, so an upgrade discards any
 * stored packages.
 */
package com.syrelio.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DataBaseHelper extends SQLiteOpenHelper
{
    /**
     * DEBUG gates only onCreate's info logs; the upgrade warning is logged regardless.
     */
    public static final boolean DEBUG      = true;
    public static final String LOG_TAG = "TaxiDriver";
    public static final String DATABASE_NAME = "taxista.db";

    public static final String TBL_PACKAGE_IN         = "pkg_in";
    public static final String TBL_PACKAGE_IN_CREATE  = "CREATE TABLE IF NOT EXISTS "
            + TBL_PACKAGE_IN + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "PACKAGE VARCHAR)";

    public static final String TBL_PACKAGE_OUT         = "pkg_out";
    public static final String TBL_PACKAGE_OUT_CREATE  = "CREATE TABLE IF NOT EXISTS "
            + TBL_PACKAGE_OUT + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "PACKAGE VARCHAR)";


    /**
     * Both arrays name the same two tables: one is used for dropping, the other for creating.
     */
    private static final String ALL_TABLES[] = new String[] {TBL_PACKAGE_IN, TBL_PACKAGE_OUT };

    private static final String CREATE_ALL_TABLES[] = new String[] {TBL_PACKAGE_IN_CREATE, TBL_PACKAGE_OUT_CREATE };

    public DataBaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        //crea las tablas si no existen
        if (DEBUG)
        {
            Log.i(LOG_TAG, "new create");
        }
        try
        {
            for (String tableName: CREATE_ALL_TABLES)
            {
                db.execSQL(tableName);
            }
        }
        catch (Exception exception)
        {
            // An exception from the first statement ends the loop, so the second table is then not
            // created, and the error is logged only when DEBUG is set.
            if (DEBUG)
            {
                Log.i(LOG_TAG, "Exception onCreate() exception " +  exception.getMessage());
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.w(LOG_TAG, "Upgrading database from version" + oldVersion + "to" + newVersion
                + "...");
        for (String tableName: ALL_TABLES)
        {
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
        }
        onCreate(db);
    }
}
