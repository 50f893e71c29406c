/*
 * Signs a user in by checking the entered email and password against a TCP server. On a button
 * press the fields are checked and the form is swapped for a progress bar. A background task then
 * sends a JSON credential package with the device IMEI and reads a single reply line. A result of
 * "1" stores the client profile, remembers the email, clears local data and opens GetTaxiActivity.
 * Any other result shows an error dialog and restores the form.
 */
package com.altarix;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.altarix.clases.PkgMessage;
import com.altarix.clases.Registry;
import com.altarix.clases.TypefaceHelper;
import com.altarix.clases.Utilerias;
import com.altarix.servicios.Database;
import com.selteria.clases.TaxiConstant;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity
{
	/**
	 * Bound in ControlsConfig; LeeUltimoCorreo and IniciaLabor read them, so ControlsConfig must
	 * run before either.
	 */
	private EditText un, pw;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);

		TypefaceHelper.typeface(this);


		ControlsConfig();

        // Starts in the same state that OcultaObjetos(false) produces.
        findViewById(R.id.progressBar1).setVisibility(View.GONE);
        findViewById(R.id.txtRegistrarme).setVisibility(View.VISIBLE);
        findViewById(R.id.pnlLogin).setVisibility(View.VISIBLE);
	}

	private void ControlsConfig()
	{
		un = (EditText)findViewById(R.id.edtEmail);
		pw = (EditText)findViewById(R.id.EdtClave);

		final Button iniciar = (Button)findViewById(R.id.btnIniciarTurno);

		// Must come after un and pw are assigned, since it writes to un and may focus pw.
		LeeUltimoCorreo();

		iniciar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (ValidaDatos())
				{
					// Swaps the form for the progress bar while the request runs.
					OcultaObjetos(true);

					// The context becomes params[0] in doInBackground, where it builds the
					// Utilerias used to read the IMEI.
					new ValidaSesion().execute(getBaseContext());
				}

			}
		});

		findViewById(R.id.txtRegistrarme).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				RegistraUsuario();
			}
		});
	}

	private void RegistraUsuario()
	{
		Intent intent = new Intent(this, RegistroActivity.class);
		startActivity(intent);

		overridePendingTransition(R.anim.slide2, R.anim.slide);
	}

	/**
	 * true shows only the progress bar; false brings back the form and the register link.
	 */
	private void OcultaObjetos(boolean esInicio)
	{
        findViewById(R.id.pnlLogin).setVisibility(esInicio?View.GONE:View.VISIBLE);
		findViewById(R.id.progressBar1).setVisibility(esInicio? View.VISIBLE : View.GONE);
        findViewById(R.id.txtRegistrarme).setVisibility(!esInicio? View.VISIBLE : View.GONE);
	}

	/**
	 * Runs on the worker thread. A missing key throws before commit, so that call saves none of
	 * the fields.
	 */
	private void CopiaValores(JSONObject pkgResp)
	{
		try
		{
			Registry registro = new Registry(this);
			registro.OpenToWrite();
			SharedPreferences.Editor prefEditor = registro.getEditor();

			prefEditor.putInt("idcliente", pkgResp.getInt("idcliente"));
			prefEditor.putString("nombre", pkgResp.getString("nombre"));
			prefEditor.putString("ape_paterno", pkgResp.getString("ape_paterno"));
			prefEditor.putString("ape_materno", pkgResp.getString("ape_materno"));
			prefEditor.putString("email", pkgResp.getString("email"));
			prefEditor.putString("celular", pkgResp.getString("celular"));

			prefEditor.commit();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	private void MuestraFallo(String tipoFallo)
	{

		// create dialog

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle("Error en la validación");

		// "0" covers every failure without a usable reply (exception, timeout, closed stream); any
		// other code, here only "2", means the server rejected the credentials.
		alertDialogBuilder.setMessage( "0".equals(tipoFallo) ? "No se pudo validar su información debido a un problema en la comunicación, inténtelo más tarde." : "No se puede iniciar sesión con las credenciales que ingresó, revise su correo electrónico y su contraseña.");

		alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	private boolean ValidaDatos()
	{
		boolean retorno = true;

        // Only the first empty field gets an error, because of the else-if.
        if (((EditText) findViewById(R.id.edtEmail)).getText().length() < 1)
        {
            ((EditText) findViewById(R.id.edtEmail)).setError("Debe colocar el correo electrónico");
            retorno = false;
        }
        else if (((EditText) findViewById(R.id.EdtClave)).getText().length() < 1)
        {
            ((EditText) findViewById(R.id.EdtClave)).setError("Debe colocar su contraseña de acceso");
            retorno = false;
        }

		return retorno;
	}

	private void LeeUltimoCorreo()
	{
		// Same "taxi" preferences file that IniciaLabor writes last_correo to.
		SharedPreferences settingsActivity = getSharedPreferences("taxi", MODE_MULTI_PROCESS);

		un.setText(settingsActivity.getString("last_correo", ""));

		// When a remembered email was filled in, the cursor goes straight to the password.
		if (un.getText().toString().length() != 0)
			pw.requestFocus();
	}

	private void IniciaLabor()
	{
		SharedPreferences settingsActivity = getSharedPreferences("taxi", MODE_MULTI_PROCESS);

		SharedPreferences.Editor prefEditor = settingsActivity.edit();

		prefEditor.putString("last_correo", un.getText().toString());
		prefEditor.commit();

		// Called from onPostExecute, so this database work runs on the UI thread.
		Database d_b = new Database(LoginActivity.this);
		SQLiteDatabase dbw = d_b.getWritableDatabase();

		dbw.execSQL("delete from services");    //borramos los servicios y el chat locales
		dbw.execSQL("delete from chat");

		dbw.close();
		d_b.close();

		Intent intent = new Intent(this, GetTaxiActivity.class);
		startActivity(intent);

		overridePendingTransition(R.anim.slide2, R.anim.slide);

		// Removes the login screen from the back stack.
		finish();
	}

	/**
	 * Returns "0" for a communication failure, "1" for success and "2" for rejected credentials.
	 */
	private class ValidaSesion extends AsyncTask<Context, Void, String>
	{
		@Override
		protected String doInBackground(Context... params)
		{
			Socket server = null;
			PrintWriter toServer = null;
			BufferedReader fromServer = null;
			int respu = 0;

			try
			{
				// The host comes from a string resource and the port from TaxiConstant.
				server = new Socket(getString(R.string.servidor_tcp), TaxiConstant.LISTENING_PORT);

				// 20-second read timeout; if readLine times out, the exception is caught below and
				// respu stays 0.
				server.setSoTimeout(20000);

				Log("Nos conectamos al servidor ...");

				// Auto-flush is off, so each send is followed by an explicit flush.
				toServer = new PrintWriter(server.getOutputStream(), false);
				toServer.flush();

				Log("Obtenemos el PrinterWriter ...");

				fromServer = new BufferedReader(new InputStreamReader(server.getInputStream()));

				Log("Obtenemos el BufferedReader ...");

                Utilerias utils = new Utilerias(params[0]);

                String imei = utils.getImei();

                JSONObject credenciales = new JSONObject();

                credenciales.put("imei", imei);
				// The field text is read straight from the views when the request is built.
				credenciales.put("email", ((EditText) findViewById(R.id.edtEmail)).getText().toString());
				credenciales.put("clave", ((EditText)findViewById(R.id.EdtClave)).getText().toString());

				// The credential JSON travels as the package payload, is serialized with toJSON
				// and is sent as one line.
				PkgMessage pkg = new PkgMessage(0, "C", 0, "S", "C", credenciales.toString());
				Log("Enviamos autenticacion ...");
				toServer.println(pkg.toJSON());
				toServer.flush();

				// Expects a single-line reply; null means the server closed the stream without
				// answering, which leaves respu at 0.
				String info = fromServer.readLine();

				if (info != null)
				{
					Log("Respuesta de validacion: " + info);
					PkgMessage resp = new PkgMessage(info);

					if (resp!=null)
					{
						JSONObject pkgResp = new JSONObject(resp.getValor());

						// Success needs both the package state "C" and a payload success of "P",
						// each compared case-insensitively.
						if (resp.getEstado().equalsIgnoreCase("C") && pkgResp.getString("success").equalsIgnoreCase("P"))
						{
							CopiaValores(pkgResp);

							respu = 1;

							Log("Validacion exitosa ...");
						}
						else
						{
							respu = 2;
							
							Log("Validacion fallida ...");
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{

				// All three closes share one try, so if one throws, the closes after it are
				// skipped.
				try
				{
			
					if (toServer != null)
						toServer.close();

					if (fromServer != null)
						fromServer.close();

					if (server != null)
						server.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			return String.valueOf(respu);
		}
		@Override
		protected void onPreExecute()
		{
		}
		@Override
		protected void onProgressUpdate(Void... values) 
		{
		}
		@Override
		protected void onPostExecute(final String success) 
		{	
			Log("El resultado de la validacion de licencias es: " + success);
			
			// Runs on the UI thread, so it can update views and start the next activity.
			if (success.equalsIgnoreCase("1"))
				IniciaLabor();
			else
			{
				MuestraFallo(success);
				OcultaObjetos(false);
			}
		}
		
	}

	/**
	 * Sends every message to logcat at debug level under one tag.
	 */
	public void Log(String data)
	{
		android.util.Log.d("Taxi TCP Client", data);
	}
}
