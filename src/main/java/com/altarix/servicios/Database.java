/*
 * Creates and versions the local SQLite file with four tables: service records, bare taxi
 * coordinates, per-service chat lines and queued packets stored as text. It also holds the
 * one-letter service status codes that ServiciosAdapter compares with ServiciosCls.getEstatus().
 * onCreate and onUpgrade build identical schemas, so a column change must be made in both places,
 * and DATABASE_VERSION must be raised for existing installs to pick it up.
 */
package com.altarix.servicios;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Database extends SQLiteOpenHelper {
    // Database Version
    private static final int DATABASE_VERSION = 8;
    // Database Name
    public static final String DATABASE_NAME = "taxis.db";
    // Table Services
    public static final String SERVICES_TABLE_NAME="services";
    // Table Points
    public static final String POINTS_TABLE_NAME="posiciones";
    // Table Chat
    public static final String CHAT_TABLE_NAME="chat";
    // Table PaquetesPendientes
    public static final String PAQUETES_TABLE_NAME="paquetes";

    //Estatus de Los Servicios
    public static final String SERVICIO_EN_CURSO="A";
    /**
     * The adapter matches these codes ignoring case, so each code must differ from the others by
     * more than letter case.
     */
    public static final String SERVICIO_PENDIENTE_TAXISTA="P";
    public static final String SERVICIO_CANCELADO_POR_CLIENTE="C";
    public static final String SERVICIO_CANCELADO_POR_TAXISTA="E";
    public static final String SERVICIO_TERMINADO_EXITOSO="T";
    public static final String SERVICIO_CALIFICADO="Q";
    public static final String SERVICIO_COMPLETO_DE_INFORMACION="N";


    public Database(Context contexto) {
        super(contexto, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IDSERVICIO as INTEGER PRIMARY KEY is SQLite's rowid, so inserting a second row with the
        // same service id fails instead of adding a duplicate.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + SERVICES_TABLE_NAME + " " +
                "(IDSERVICIO INTEGER PRIMARY KEY, TAXISTA VARCHAR, FOTO_TAXISTA VARCHAR, FECHA_SERVICIO BIGINT, CELULAR VARCHAR, IDTAXISTA INT, LAT_TAXI DOUBLE, LON_TAXI DOUBLE, AUTO VARCHAR, PLACAS VARCHAR, FOTO_AUTO VARCHAR, ESTATUS VARCHAR, CALIFICACION DOUBLE, COMENTARIOS VARCHAR);");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + POINTS_TABLE_NAME + " " +
                "(LAT_TAXI DOUBLE, LON_TAXI DOUBLE);");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + CHAT_TABLE_NAME + " " +
                "(IDSERVICIO BIGINT, MESSAGE VARCHAR, MOMENTO BIGINT,LEIDO VARCHAR,USUARIO VARCHAR);");
        // AUTOINCREMENT means packet ids only grow and are never reused after deletion, so
        // ordering by ID follows insertion order.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + PAQUETES_TABLE_NAME + " " +
                "(ID INTEGER PRIMARY KEY AUTOINCREMENT, PAQUETE VARCHAR);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int versionAnterior, int versionNueva) {
        db.execSQL("DROP TABLE IF EXISTS "+CHAT_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS "+SERVICES_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS "+PAQUETES_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS "+POINTS_TABLE_NAME);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + POINTS_TABLE_NAME + " " +
                "(LAT_TAXI DOUBLE, LON_TAXI DOUBLE);");
        db.execSQL("CREATE TABLE IF NOT EXISTS "+SERVICES_TABLE_NAME+" " +
                "(IDSERVICIO INTEGER PRIMARY KEY, TAXISTA VARCHAR, FOTO_TAXISTA VARCHAR, FECHA_SERVICIO BIGINT, CELULAR VARCHAR, IDTAXISTA INT, LAT_TAXI DOUBLE, LON_TAXI DOUBLE, AUTO VARCHAR, PLACAS VARCHAR, FOTO_AUTO VARCHAR, ESTATUS VARCHAR, CALIFICACION DOUBLE, COMENTARIOS VARCHAR);");
        db.execSQL("CREATE TABLE IF NOT EXISTS "+CHAT_TABLE_NAME+" " +
                "(IDSERVICIO BIGINT, MESSAGE VARCHAR, MOMENTO BIGINT,LEIDO VARCHAR,USUARIO VARCHAR);");
        db.execSQL("CREATE TABLE IF NOT EXISTS "+PAQUETES_TABLE_NAME+" " +
                "(ID INTEGER PRIMARY KEY AUTOINCREMENT, PAQUETE VARCHAR);");
    }
}
