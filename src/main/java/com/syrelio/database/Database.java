/*
 * Each instance registers a new DataBaseHelper with DatabaseManager and stores the connection it
 * opens in the static database field, which all instances and subclasses share; Finalize asks the
 * manager to close it.
 */
package com.syrelio.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class Database
{
    private Context contexto = null;
    public static SQLiteDatabase database = null;

    public Database(Context ctx)
    {
        this.contexto = ctx;

        DatabaseManager.initializeInstance(new DataBaseHelper(ctx));
        database = DatabaseManager.getInstance().openDatabase();
    }

    public void Finalize()
    {
        DatabaseManager.getInstance().closeDatabase();
    }

    public Context getContext()
    {
        return this.contexto;
    }
}
