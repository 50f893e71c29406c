/*
 * Gives queue-style access to one package table, named at construction, through the static
 * connection the Database constructor opens. Packages are appended, the lowest ID is read as the
 * oldest, and rows are deleted by ID or all at once.
 */
package com.syrelio.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.selteria.clases.PkgMessage;

public class TblPaquete extends Database
{
    private String tabla = "";

    public TblPaquete(Context ctx, String v_tabla)
    {
        super(ctx);
        this.tabla = v_tabla;
    }

    public void Log(String data)
    {
        Log.d("Taxi TCP Client", data);
    }

    public long GuardaNuevoPaquete(String pkg)
    {
        long resultado;

        ContentValues nuevoRegistro = new ContentValues();

        // Asociamos los valores a su respectiva columna
        nuevoRegistro.put("PACKAGE", pkg);

        // The log line is written before the insert, so it appears even when the insert fails;
        // insert returns the new row id, or -1 on failure.
        Log("Se guardo un nuevo paquete ...");
        // Insertar el Registro
        resultado = database.insert(this.tabla, null, nuevoRegistro);

        return resultado;
    }

    public void borraPaquetes()
    {
        database.execSQL("delete from " + this.tabla);
    }

    public void deletePaquete(long id)
    {
        database.execSQL("delete from " + this.tabla + " where ID = " + id);
    }

    public PkgMessage getPaquete()
    {
        //Creamos el cursor
        PkgMessage paquete = null;
        // Since IDs autoincrement, ORDER BY ID LIMIT 1 picks the oldest stored package. Reading
        // does not remove the row, and an empty table returns null.
        Cursor c = database.rawQuery("select * from " + this.tabla + " ORDER BY ID LIMIT 1", null);

        if (c.moveToFirst())
        {
            //Obtenemos el paquete de la BD
            paquete = new PkgMessage(c.getString(c.getColumnIndex("PACKAGE")));
        }
        c.close();
        return paquete;
    }

}
