/*
 * initializeInstance must run before getInstance, and only its first call keeps a helper.
 * openDatabase and closeDatabase share one counter under the instance lock. The first open gets
 * the writable database, later opens return the same object, and the count reaching zero closes
 * it; the next open then fetches it again.
 */
package com.syrelio.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One shared connection for every user of the packages database: each openDatabase is counted,
 * and the connection closes with the last closeDatabase.
 */
public class DatabaseManager
{
    private static DatabaseManager instance;
    private static SQLiteOpenHelper mDatabaseHelper;
    private int mOpenCounter = 0;
    private SQLiteDatabase mDatabase;

    public static synchronized void initializeInstance(SQLiteOpenHelper helper)
    {
        if (instance == null)
        {
            instance = new DatabaseManager();
            mDatabaseHelper = helper;
        }
    }

    public static synchronized DatabaseManager getInstance()
    {
        if (instance == null)
        {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() + " is not initialized, call initializeInstance(..) first.");
        }
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase()
    {
        mOpenCounter++;
        if (mOpenCounter == 1)
        {
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    public synchronized void closeDatabase()
    {
        mOpenCounter--;
        // For example, two opens and then two closes give counts 1, 2, 1, 0, and only the last
        // close shuts the database.
        if (mOpenCounter == 0)
        {
            mDatabase.close();
        }
    }
}
