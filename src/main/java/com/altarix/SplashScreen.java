/*
 * Shows the splash screen and decides where the app goes next, based on a client id and status
 * kept in preferences. onCreate reads that state, then loadPermisos asks for READ_PHONE_STATE on
 * Android M and later before calling Inicia. Inicia either checks the session with the TCP server
 * through ValidaSesion or plays the logo animation, whose end calls Redirecciona. The background
 * task returns a status letter, and ProcesaResultado maps it to the next activity or to a retry
 * button. The fields idcliente, estatus and validamos are set once in onCreate and read by every
 * later step.
 */
package com.altarix;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.altarix.clases.DilatingDotsProgressBar;
import com.altarix.clases.PkgMessage;
import com.altarix.clases.Registry;
import com.altarix.servicios.Database;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own animation listener, so the end of the logo animation set up in
 * OcultaLogo calls back into onAnimationEnd.
 */
@TargetApi(Build.VERSION_CODES.M)
public class SplashScreen extends AppCompatActivity implements AnimationListener{

	/**
	 * Zero means no stored client. It decides the target in Redirecciona and is sent to the server
	 * as the session value.
	 */
	private int idcliente = 0;
	private String estatus = "";
	/**
	 * True only when a client exists and its stored status is "B" or "P". It chooses the server
	 * check over the animated redirect.
	 */
	private boolean validamos = false; 

	/**
	 * Request code for the permission dialog. Because it is 0, it also works as the index of the
	 * single requested permission in the results array.
	 */
	private static final int PERMISSION_READ_STATE = 0;

	private String[] permisos = {Manifest.permission.READ_PHONE_STATE};


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		Registry registro = new Registry(this);
		registro.OpenToRead();
		SharedPreferences reg = registro.getReader();
		// A missing key gives 0, so a fresh install skips the status read.
		idcliente = reg.getInt("idcliente", 0);
		if(idcliente>0)
		{
			// A missing status defaults to "P", which still enables the server check.
			estatus = reg.getString("estatus", "P");
			if(estatus.equalsIgnoreCase("B") || estatus.equalsIgnoreCase("P"))
				validamos = true;
		}
		Log.d("Taxi Client","idcliente = " + idcliente);
		Log.d("Taxi Client","estatus = " + estatus);
		
		
		Button btn = (Button)findViewById(R.id.btnIntentarAgain);
		btn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Retry reruns the full server check with the same stored id.
				ValidaLicencia();
			}
			
		});

		loadPermisos();
	}

	private void Inicia()
	{
		if(validamos)
			ValidaLicencia();
		else
		{
			// Waits 3000 ms before fading the logo, then redirects without contacting the server.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {

					OcultaLogo();
				}

			}, 3000);
		}
	}

	public void loadPermisos()
	{
		Log("Build.VERSION.SDK_INT = "+Build.VERSION.SDK_INT);
		Log("Build.VERSION_CODES.M = "+Build.VERSION_CODES.M);
		// Below Android M the permission is granted at install, so the flow goes straight on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				Log("Se pide permisos para utilizar el PERMISSION_READ_STATE");
				ActivityCompat.requestPermissions(this, permisos, PERMISSION_READ_STATE);
			} else {
				Inicia();
			}
		} else {
			Inicia();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == PERMISSION_READ_STATE) {
			// An empty result means the dialog was cancelled; nothing happens and the splash stays
			// shown.
			if (grantResults.length > 0) {
				Log("grantResults.length = " + grantResults.length);
				if (grantResults[PERMISSION_READ_STATE] == PackageManager.PERMISSION_GRANTED) {
					Inicia();
				} else {
					// Denial closes the splash, and with it this start path.
					finish();
				}
			}
		}
	}

	private void ValidaLicencia() {
		// Hiding the button while the task runs means it cannot be clicked to start a second
		// check.
		findViewById(R.id.btnIntentarAgain).setVisibility(View.GONE);
		DilatingDotsProgressBar mDilatingDotsProgressBar = (DilatingDotsProgressBar) findViewById(R.id.progress);
		mDilatingDotsProgressBar.showNow();
		new ValidaSesion().execute(getBaseContext());
	}

	public void Log(String data) {
		Log.d("Taxi Client",data);
	}

	/**
	 * The letters route as follows: "B" goes to CentralActivity, "P" to EnProcesoActivity, "N" to
	 * StartActivity, and "V" shows the no-permission message. Anything else, including the default
	 * "E" from a failed connection, shows the retry message. Matching ignores case.
	 */
	private void ProcesaResultado(String estatus)
	{
		if(estatus.equalsIgnoreCase("B"))
		{
			Intent i = new Intent();
			i.setClass(SplashScreen.this, CentralActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.slide2, R.anim.slide);
			finish();
		}
		else if(estatus.equalsIgnoreCase("P"))
		{
			Intent i = new Intent();
			i.setClass(SplashScreen.this, EnProcesoActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.slide2, R.anim.slide);
			finish();
		}
		else if(estatus.equalsIgnoreCase("N"))
		{
			Intent i = new Intent();
			i.setClass(SplashScreen.this, StartActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.slide2, R.anim.slide);
			finish();
		}
		else if(estatus.equalsIgnoreCase("V"))
		{
			DilatingDotsProgressBar mDilatingDotsProgressBar = (DilatingDotsProgressBar) findViewById(R.id.progress);
			mDilatingDotsProgressBar.hideNow();
			findViewById(R.id.btnIntentarAgain).setVisibility(View.VISIBLE);
			Toast.makeText(SplashScreen.this,"Este número no tiene permisos para usar este servicio, comuníquese a las oficinas.",Toast.LENGTH_LONG).show();	
		}
		else
		{
			DilatingDotsProgressBar mDilatingDotsProgressBar = (DilatingDotsProgressBar) findViewById(R.id.progress);
			mDilatingDotsProgressBar.hideNow();
			findViewById(R.id.btnIntentarAgain).setVisibility(View.VISIBLE);
			Toast.makeText(SplashScreen.this,"No se pudo validar sus permisos, inténtelo nuevamente.",Toast.LENGTH_SHORT).show();
		}
	}

	private void OcultaLogo()
	{
		ImageView introanim = (ImageView)findViewById(R.id.imageView1);
		Animation StoryAnimation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.animation);
		StoryAnimation.setAnimationListener(this);
		introanim.startAnimation(StoryAnimation);
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {
	}

	@Override
	public void onAnimationStart(Animation arg0) {		
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		Redirecciona();
	}

	/**
	 * Reached only when validamos is false. For example, idcliente 7 with status "N" goes to
	 * EnProcesoActivity without a server check, while idcliente 0 goes to StartActivity.
	 */
	private void Redirecciona()
	{
		ImageView introanim = (ImageView)findViewById(R.id.imageView1);
		introanim.setVisibility(View.INVISIBLE);
		Intent i = new Intent();
		if(idcliente==0)
			i.setClass(SplashScreen.this, StartActivity.class);
		else
			i.setClass(SplashScreen.this, EnProcesoActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.slide2, R.anim.slide);
		finish();
	}

	private class ValidaSesion extends AsyncTask<Context, Void, String> {

		@Override
		protected String doInBackground(Context... params) 
		{

			Socket socket = null;
			BufferedReader fromServer = null;
			PrintWriter toServer = null;
			// Stays "E" on any connection, timeout or parse failure, which leads to the retry
			// branch.
			String respu = "E";
			try
			{
				socket = new Socket(getString(R.string.servidor_tcp), 55412);	
				// A read that waits longer than 20 seconds throws, so the result stays "E".
				socket.setSoTimeout(20000);
				Log("Nos conectamos al servidor ...");
				// Auto-flush is off, so the explicit flush after println is what actually sends
				// the request.
				toServer = new PrintWriter(socket.getOutputStream(), false);
				toServer.flush();
				Log("Obtenemos el PrinterWriter ...");

				fromServer = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				Log("Obtenemos el BufferedReader ...");
				String info;				
				PkgMessage pkg = new PkgMessage(0, "C", 0, "S", "C", String.valueOf(idcliente));
				Log("Enviamos autenticacion: " + pkg.toJSON());
				toServer.println(pkg.toJSON());
				toServer.flush();	

				// Only the first response line is processed
				while((info = fromServer.readLine())!=null)
				{
					Log("Respuesta de validacion: "+info);
					PkgMessage resp = new PkgMessage(info);
					if(resp!=null)
					{
						// The message value must be a JSON object with "estatus". If that key is
						// missing, getString throws before respu changes.
						JSONObject pkgResp = new JSONObject(resp.getValor());
						respu = pkgResp.getString("estatus");
						if(!pkgResp.isNull("posiciones"))
						{			
							// Errors while saving positions are caught inside GuardaUbicaciones,
							// so the status already read is still returned.
							GuardaUbicaciones(pkgResp.getString("posiciones"));
						}
					}
					break;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}finally
			{
				try
				{
					if(toServer!=null)
						toServer.close();
					if(fromServer!=null)
						fromServer.close();
					if(socket!=null)
						socket.close();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			return respu;
		}
		private void GuardaUbicaciones(String valores)
		{
			try
			{
				JSONArray posiciones = new JSONArray(valores);
				// An empty array leaves the existing rows untouched, because the delete runs only
				// when there is at least one position.
				if(posiciones.length()>0)
				{
					Database db = null;
					SQLiteDatabase db_r = null;
					try{
						db = new Database(getApplicationContext());
						db_r = db.getWritableDatabase();
						// Clearing first makes the table hold only the latest server list.
						db_r.execSQL("delete from posiciones");
						// Every element needs "latitud" and "longitud". If one is missing, the
						// loop stops, and the rows already inserted stay after the delete, since
						// no transaction wraps them.
						for(int i=0;i<posiciones.length();i++)
							db_r.execSQL("insert into posiciones (LAT_TAXI,LON_TAXI) VALUES("+posiciones.getJSONObject(i).getDouble("latitud")+","+posiciones.getJSONObject(i).getDouble("longitud")+")");
					}
					catch(Exception ex){
						ex.printStackTrace();
					}finally{
						db_r.close();
						db.close();
					}
				}
			}
			catch(JSONException ex)
			{
				ex.printStackTrace();
			}
		}
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			Log("El resultado de la validacion de licencias es: "+result);
			// Runs on the main thread, so ProcesaResultado can change views and start activities.
			ProcesaResultado(result);
		}

	}
}
