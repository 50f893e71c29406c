/*
 * Keeps a TCP connection to the taxi server alive in a background Android service and relays what
 * arrives to whichever client is bound. Incoming packages come in through onNewPackageReceiver.
 * GuardaPaquete stores or applies each one in the local SQLite tables, the package id is
 * acknowledged to the server, and then the raw text is forwarded to the registered client through
 * a Messenger. When no client is registered, HayCambios records that something changed and some
 * packages raise a notification instead. Client messages drain the queued outgoing rows in the
 * paquetes table. idservicio tracks the service currently being followed.
 */
package com.altarix.servicios;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.altarix.EsperaAsignacionActivity;
import com.altarix.R;
import com.altarix.clases.Registry;
import com.altarix.clases.Utilerias;
import com.selteria.clases.ISocketPackage;
import com.selteria.clases.PkgMessage;
import com.selteria.clases.TaxiConstant;
import com.selteria.clases.TcpSocketClient;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class TcpClientTaxiService extends Service implements ISocketPackage {

	

	/**
	 * Reply Messenger of the one registered client. A new registration replaces the old one, and
	 * null makes NotificaActivity flag HayCambios instead of sending.
	 */
	Messenger mClient = null;
	/**
	 * onBind hands out this Messenger's binder, so clients reach the service only through Messages
	 * handled by IncomingHandler.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	public static final int MSG_REGISTER_CLIENT 		= 1;
	public static final int MSG_UNREGISTER_CLIENT 		= 2;	
	/**
	 * Also used as the what code of the Messages this service sends out in NotificaActivity.
	 */
	public static final int MSG_PACKAGE 				= 3;
	public static final int MSG_INTERNO 				= 4;
	public static final int PKG_SERVICE 				= 5;
	public static final int MSG_GET_PACKAGE				= 6;
	public static final int MSG_LIBERA_SERVICIO			= 7;
	
	/**
	 * Built in onCreate and run on hiloCliente; every other method assumes onCreate has already
	 * set it.
	 */
	private TcpSocketClient clienteTCP = null;
    private Thread hiloCliente = null;

    private SQLiteDatabase         w_db;
    private Database				db;
    private NotificationManager    mNM;
    private int                    idcliente = 0;
    private NotificationCompat.Builder builder = null;
    /**
     * Set by GuardaPaquete for the package kinds a client must see, and cleared only after a
     * successful send in NotificaActivity.
     */
    private boolean					HayCambios = false;
    /**
     * Id of the service being followed, with 0 meaning none. It is set when a driver is confirmed
     * and cleared on MSG_LIBERA_SERVICIO or on a 'G' status.
     */
    private long idservicio = 0;
    
    
    class IncomingHandler extends Handler {
    	
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                	Log("Llega al Servicio un nuevo MSG: MSG_REGISTER_CLIENT");
                    mClient = msg.replyTo;
                    break;
                case MSG_UNREGISTER_CLIENT:
                	Log("Llega al Servicio un nuevo MSG: MSG_UNREGISTER_CLIENT");
                    mClient = null;
                    // Pending outgoing rows are flushed even though no client stays registered.
                    MandaPaquetes();
                    break;
                
                case MSG_PACKAGE:
                	Log("Llega al Servicio un nuevo MSG: MSG_PACKAGE");
                	MandaPaquetes();
            		break;
            	case MSG_GET_PACKAGE:
            		// Lets a client that returns ask whether anything arrived while it was away.
            		HayCambiosMientrasNoEstaba();
            		break;
            	case MSG_LIBERA_SERVICIO:
            		// Queued rows are sent before the id is cleared; afterwards, 'I' packages no
            		// longer match any service.
            		MandaPaquetes();
            		idservicio = 0;
            		break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
    

    /**
     * Only a notice is sent, a fresh PkgMessage built from idcliente and fixed fields, not the
     * missed packages themselves. If no client is registered, NotificaActivity just leaves the
     * flag set.
     */
    private void HayCambiosMientrasNoEstaba(){
    	Log("HayCambiosMientrasNoEstaba - HayCambios = " + HayCambios);
    	if(HayCambios){
    		PkgMessage msg = new PkgMessage(idcliente,"C",0,"T","INT","P");    		
 			NotificaActivity(msg.toJSON());
    	}
    	
    }
    
	@Override
	public void onCreate() {
		Log("onCreate del Servicio ...");
		super.onCreate();
		
		// These handles stay open for the service's lifetime and are closed in onDestroy; the
		// other methods open their own Database instances.
		db			= new Database(this);
		this.w_db 	= this.db.getWritableDatabase();
        this.mNM 	= (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		Registry registro = new Registry(this);
        registro.OpenToRead();
        // Falls back to 0 when no idcliente was saved, and that value is passed to both the socket
        // client and PkgMessage.
        idcliente = registro.getReader().getInt("idcliente", 0);
		clienteTCP 	= new TcpSocketClient(this.getApplicationContext(),getString(R.string.servidor_tcp),TaxiConstant.LISTENING_PORT,TaxiConstant.TIPO_CLIENTE,idcliente,true,this);
		// The socket client is a Runnable, so its connection loop runs on this thread rather than
		// on the main thread.
		hiloCliente = new Thread(this.clienteTCP);
        hiloCliente.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if it is killed; the start intent
		// itself is ignored.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.w_db.close();
		this.db.close();
		this.clienteTCP.cierraConexion();
		Log("OnDestroy del Servicio ...");
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Clients never call methods directly; every request arrives as a Message on
		// IncomingHandler.
		return mMessenger.getBinder();
	}

	public void Log(String data) {
		Log.d("Taxi TCP Client",data);
	}

	@Override
	public void onNewPackageReceiver(String pkg) {
		// Processing happens first, so idservicio and the tables are updated before the server is
		// told the package was delivered and before the client sees it.
		this.GuardaPaquete(pkg);
		this.NotificaPkgRecibido(pkg);
		this.NotificaActivity(pkg);
	}
	
	private void NotificaActivity(String pkg){
		
		if(this.mClient != null){		
	    	Bundle b = new Bundle();
			b.putString("package", pkg);
			Message msg = new Message();
			msg.what = TcpClientTaxiService.MSG_PACKAGE;
			msg.setData(b);
			
			try {
				mClient.send(msg);
				Log("Se enviaron todos los cambios al Activity !!!");
				// The flag is cleared only on a successful send; a RemoteException leaves
				// HayCambios as it was.
				this.HayCambios = false;
			} catch (RemoteException e) {
				e.printStackTrace();
			}	
		}
		else{
			this.HayCambios = true;
			Log("Hay cambios pero no esta el Activity listo !!!");
		}
	}

	/**
	 * Parses the raw package again only to get its id and reports that id to the server as
	 * delivered.
	 */
	private void NotificaPkgRecibido(String pkg){
		PkgMessage pkg2 = new PkgMessage(pkg);
		this.clienteTCP.PaqueteEntregado(pkg2.getId());
	}
	
	/**
	 * Copies the "estatus" field into shared preferences. On a JSON error the write is skipped,
	 * but the notification below can still appear.
	 */
	private void ContinuaConValidacion(String Valor){
		
		try {
			JSONObject obj			= new JSONObject(Valor);
			Registry registro = new Registry(this);
	        registro.OpenToWrite();
			SharedPreferences.Editor reg = registro.getEditor();
			
	        reg.putString("estatus", obj.getString("estatus"));		        
	        reg.apply();
	        
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
		if(this.mClient == null)
			this.PopupServicio("Ya tiene respuesta de su solicitud de registro", "Confirmación de solicitud", "Usted ya puede revisar la respuesta de su solicitud de registro",true);		
	}
	
	private void ProcesaMsg(Bundle bundle){
		this.MandaPaquetes();
		
	}
	
	/**
	 * Drains the paquetes table: each row's PAQUETE is sent over TCP, then that row is deleted by
	 * ID. With rows 3 and 5, it sends 3, deletes 3, sends 5, deletes 5. An exception ends the
	 * loop, and the rows not yet sent stay queued for the next call.
	 */
	private void MandaPaquetes(){
	
		try {
			Database db = new Database(this);
			SQLiteDatabase db_w = db.getWritableDatabase();
			SQLiteDatabase db_r = db.getReadableDatabase();
			Cursor c = db_r.rawQuery("select ID, PAQUETE from paquetes",null);
			if(c.moveToFirst()){
		    	do{
		    		this.clienteTCP.sendMessage(c.getString(c.getColumnIndex("PAQUETE")));
		    		db_w.execSQL("delete from paquetes WHERE ID = " +c.getInt(c.getColumnIndex("ID")));    		
		        }while (c.moveToNext());
		    }
			c.close();
			db_w.close();
			db_r.close();
			db.close();	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Acts only when success is "P". It inserts a services row holding the driver's data with
	 * estatus 'N' and makes that id the followed service.
	 */
	private void InformacionDeServicio(String valor){
		
		try {
			JSONObject obj = new JSONObject(valor); 
			if(obj.getString("success").equalsIgnoreCase("P")){
				Database db = null;
				SQLiteDatabase db_w = null;
				try{
					db			= new Database(this);
					db_w 		= db.getWritableDatabase();
					// JSON keys map to columns as imagen→foto_taxista,
					// latitud/longitud→lat_taxi/lon_taxi and taxi_number→celular.
					String query = "insert into services (idservicio,fecha_servicio,taxista,auto,placas,foto_taxista,lat_taxi,lon_taxi,idtaxista,celular,estatus) values (?,?,?,?,?,?,?,?,?,?,?)";
					Object[] args = new Object[]{
		    				obj.getInt("idservicio"),
		    				Utilerias.getTimeInMilis(),
		    				obj.getString("taxista"),
		    				obj.getString("auto"),
		    				obj.getString("placas"),
		    				obj.getString("imagen"),
		    				obj.getDouble("latitud"),
		    				obj.getDouble("longitud"),
		    				obj.getInt("idtaxista"),
		    				obj.getString("taxi_number"),
		    				"N"};
					// Assigned before execSQL runs, so the id is kept even if the insert throws.
					this.idservicio = obj.getInt("idservicio");
		    		this.Log("Llega la info del taxista: " + query);
		    		db_w.execSQL(query, args);
				}
				catch(Exception e){
					e.printStackTrace();
				}
				finally{
					if(db_w != null)
						db_w.close();
					if(db != null)
						db.close();						
				}
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		
		
		// Runs whatever the success value is, whenever no client is registered.
		if(this.mClient == null)
			this.PopupServicio("Ya se le asignó su taxista", "Taxista asignado", "Ya puede saber que Driver atenderá su servicio",false);		
	}
	
	/**
	 * Inserts the driver's message with leido 'N' and usuario 'T', timestamped with the current
	 * time. A missing key skips the insert.
	 */
	private void NuevoChat(String Valor){
		
		try {
			JSONObject json_info      = new JSONObject(Valor);
			
			Database db = new Database(this);
			SQLiteDatabase db_w = db.getWritableDatabase();		
			Calendar c = Calendar.getInstance();
		
			db_w.execSQL("insert into chat (idservicio,message,momento,leido,usuario) values (?,?,?,'N','T')",
					new Object[]{
					json_info.getLong("idservicio"),
					json_info.getString("mensaje"),
					c.getTimeInMillis()});
			
			db_w.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns false on any parse error or missing key. While idservicio is 0, only a package whose
	 * idservicio is 0 matches.
	 */
	private boolean EsDelServicioQueEstoyAtendiendo(String valor){
		boolean resp = false;
		try {
			JSONObject json = new JSONObject(valor);
			
			this.Log("EsDelServicioQueEstoyAtendiendo -  idservicio: " + idservicio  + " | json.getInt(idservicio): " + json.getInt("idservicio"));
			
			
			if(idservicio == json.getInt("idservicio"))
				resp = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return resp;
	}
	
	private void GuardaPaquete(String info){
		PkgMessage pkg = new PkgMessage(info);
		this.Log("Llega el package: " + pkg.getEstado());
		
		if(pkg.getEstado().equalsIgnoreCase("C")){
			this.Log("Paquete: FASE_VALIDACION_CLIENTE");
			this.HayCambios = true;
			this.ContinuaConValidacion(pkg.getValor());
		}
		else if(pkg.getEstado().equalsIgnoreCase("E")){
			this.Log("Paquete: SOLICITUD_SERVICIO");
			
			
			// An 'E' package only marks a change; nothing is stored.
			this.HayCambios = true;
		}
		else if(pkg.getEstado().equalsIgnoreCase("F")){
			this.Log("Paquete: CONFIRMA_SERVICIO");
			this.Log("Llega el pkg.getValor: " + pkg.getValor());
			this.HayCambios = true;
			this.InformacionDeServicio(pkg.getValor());
		}
		else if(pkg.getEstado().equalsIgnoreCase("H")){
			this.Log("Paquete: CHAT_MESSAGE");
			this.HayCambios = true;
			this.NuevoChat(pkg.getValor());
			try {
				JSONObject json = new JSONObject(pkg.getValor());
				// The chat text itself becomes the notification body when no client is bound.
				if(this.mClient == null)
					this.PopupServicio("Tiene un mensaje del taxista", "Taxista comentó", json.getString("mensaje"),false);	
				
			} catch (JSONException e) {
				e.printStackTrace();
			}					
		}
		else if(pkg.getEstado().equalsIgnoreCase("I")){
			this.Log("Paquete: SERVICE_EXPRESS");
			// Updates for any other service are dropped without setting HayCambios.
			if(this.EsDelServicioQueEstoyAtendiendo(pkg.getValor())){
				this.HayCambios = true;
				this.ActualizaServicio(pkg.getValor());
			}
		}
	}
	
	/**
	 * Status T or U marks the row 'T', and G marks it 'E' and clears idservicio; any other status
	 * changes nothing. For example, {"estatus":"u","idservicio":42} becomes update services set
	 * ESTATUS = 'T' where IDSERVICIO = 42.
	 */
	private void ActualizaServicio(String valor){
		
		try {
			JSONObject obj      = new JSONObject(valor);
			
			if(obj.getString("estatus").equalsIgnoreCase("T") || obj.getString("estatus").equalsIgnoreCase("U")){
				Database db = new Database(this);
				SQLiteDatabase db_w = db.getWritableDatabase();		
				
				db_w.execSQL("update services set ESTATUS = 'T' where IDSERVICIO = " + obj.getInt("idservicio"));
				
				db_w.close();
				db.close();
			}
			
			// El Cliente canceló el servicio
			if(obj.getString("estatus").equalsIgnoreCase("G")){
				Database db = new Database(this);
				SQLiteDatabase db_w = db.getWritableDatabase();		
				String query = "update services set ESTATUS = 'E' where IDSERVICIO = " + obj.getInt("idservicio");
				this.Log("Se pide cancelar: " + query );
				db_w.execSQL(query);
				
				db_w.close();
				db.close();
				
				this.idservicio = 0;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void AltaDeServicio(String valor){
		
		try {
			JSONObject obj       = new JSONObject(valor);
			
			// 	Registro de servicio sin taxista
			if(obj.getString("success").equalsIgnoreCase("P") && this.idservicio == 0){
			
				Database db = new Database(this);
				SQLiteDatabase db_w = db.getWritableDatabase();
						
				String qry = "delete from services where IDSERVICIO = " + obj.getInt("idservicio");
				db_w.execSQL(qry);
				this.Log("Borramos el servicio anterior: " + qry);
				
				qry = "insert into services (idservicio,fecha_servicio,estatus) values(" + obj.getInt("idservicio") + "," + Utilerias.getTimeInMilis() + ",'P')";	
				db_w.execSQL(qry);
				this.Log("Insertamos el nuevo servicio: " + qry);
				
				db_w.close();
				db.close();
				
				this.idservicio = obj.getInt("idservicio");
			}
			else{
				this.Log("No se inserto el nuevo servicio: " + valor);
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Builds a high-priority notification that opens EsperaAsignacionActivity and disappears once
	 * tapped.
	 */
	private void PopupServicio(String ticker, String title,String content,boolean EnProceso){
		Intent intent = new Intent(this.getApplicationContext(), EsperaAsignacionActivity.class); 
		intent.setAction(Intent.ACTION_MAIN); 
		intent.addCategory(Intent.CATEGORY_LAUNCHER);  
		// SINGLE_TOP reuses the activity if it is already on top instead of stacking another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|
		                Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
		// extras on each call.
		PendingIntent pIntent = PendingIntent.getActivity( this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT );		

            builder = new NotificationCompat.Builder(this)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                    .setSmallIcon(R.drawable.ic_person)
                    .setTicker(ticker)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                    .setContentIntent(pIntent)
                    .setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_MAX);
            
            // Sets an ID for the notification, so it can be updated
            
            mNM.notify(0, builder.build());
	}
	
	public class MyBinder extends Binder{
		public TcpClientTaxiService getService(){
			return TcpClientTaxiService.this;
		}
	}
	
}
