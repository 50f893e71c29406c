/*
 * Collects a pickup address, sends a service request over a TCP socket and, when it is accepted,
 * opens EsperaAsignacionActivity with the service number the server returned. The button runs
 * ValidaDatos, shows a progress dialog and starts the ValidaSesion AsyncTask. Its background step
 * builds the JSON request from the form and the stored client data, writes one line and reads one
 * reply line. doInBackground sets msgErrorTCP and idServicio, and onPostExecute reads them on the
 * UI thread to choose between the waiting screen and an error dialog.
 */
package com.altarix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.altarix.clases.CustomTypefaceSpan;
import com.altarix.clases.MessageBoxFragment;
import com.altarix.clases.PkgMessage;
import com.altarix.clases.ProgressDialogFragment;
import com.altarix.clases.Registry;
import com.altarix.clases.TypefaceHelper;
import com.selteria.clases.TaxiConstant;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.json.JSONObject;

public class CentralActivity extends AppCompatActivity implements MessageBoxFragment.NoticeDialogListener
{
    /**
     * Shown in RegistraServicio just before the task starts and dismissed in onPostExecute, which
     * relies on it already being set.
     */
    private ProgressDialogFragment progreso;
    /**
     * Error text shown by MuestraFallo. It is reset to the generic connection message at the start
     * of every attempt and replaced only for error_id 1 or 2.
     */
    private String msgErrorTCP = "";
    /**
     * Service number from the reply. It is written only when error_id is neither 1 nor 2, and it
     * is passed as the "idservicio" extra to the waiting screen.
     */
    private int idServicio = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.direccion_activity);

        TypefaceHelper.typeface(this);

        Toolbar actionBar = findViewById(R.id.toolbar);
        //Typeface custom en la barra
        TypefaceHelper.typeface(actionBar);
        setSupportActionBar(actionBar);

        Typeface font = Typeface.createFromAsset(getAssets(), getString(R.string.fuente));
        SpannableString mNewTitle = new SpannableString(getString(R.string.app_name));
        mNewTitle.setSpan (new CustomTypefaceSpan("" , font), 0 , mNewTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(mNewTitle);


        //evento del boton de obtencion de taxi
        Button btnRegistraServicio = findViewById(R.id.btnGetTaxi);
        btnRegistraServicio.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                RegistraServicio();
            }
        });
    }

    private void RegistraServicio()
    {
        // Nothing is sent unless every field is filled; the dialog and task start only after
        // validation passes.
        if (this.ValidaDatos())
        {
            //Mostrar la pantalla de progreso.
            FragmentManager fm = getSupportFragmentManager();
            progreso = new ProgressDialogFragment();
            progreso.show(fm, "RegistraServicio");
            // execute() is called without arguments, so params is empty; the background step reads
            // the views and preferences through the activity instead.
            new ValidaSesion().execute();
        }
    }

    private class ValidaSesion extends AsyncTask<Context, Void, String>
    {
        @Override
        protected String doInBackground(Context... params)
        {
            // -5 stands for failing before a reply line arrived and -1 for a reply that gave no
            // error_id; otherwise this holds the server's error_id. For example, a refused
            // connection leaves -5, a closed stream with no line gives -1, and a reply in state
            // "a" with error_id 0 gives 0.
            long result = -5L;
            PrintWriter toServer = null;
            BufferedReader fromServer = null;
            Socket socket = null;
            // Shown for any failure, from the connection on, that no error_id below replaces
            msgErrorTCP = "Hubo un error en la conexión, inténtelo más tarde.";

            try
            {
                Log("Iniciamos la validacion de licencias con el servidor TCP ...");

                socket = new Socket(getString(R.string.servidor_tcp), TaxiConstant.LISTENING_PORT);
                // Reads wait at most 20 seconds. A timeout throws out of readLine before result
                // becomes -1, so the caller sees -5 and the generic message.
                socket.setSoTimeout(20000);

                // The writer does not autoflush, so the explicit flush after println is what
                // actually sends the request.
                toServer = new PrintWriter(socket.getOutputStream(), false);
                toServer.flush();

                Log("Obtenemos el PrinterWriter ...");
                //- BufferedReader fromServer para recibir respuestas.
                fromServer  = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                Log("Obtenemos el BufferedReader ...");

                JSONObject credenciales = new JSONObject();
                // "direccion" joins street, number and cross streets (see GetDireccion); the other
                // fields are the raw texts of their inputs.
                credenciales.put("direccion", GetDireccion());
                credenciales.put("colonia", getColonia());
                credenciales.put("referencia", getReferencia());
                credenciales.put("destino", getDestino());

                // Adds the client's name and idcliente from preferences. Failures there are caught
                // inside, so the request is still sent without them.
                LeerInformacionDelCliente(credenciales);

                Log("Pkg de ALTA: " + credenciales.toString());

                // The request goes with 0 as the packet's client id and fixed arguments as given;
                // the real idcliente travels inside the JSON value.
                PkgMessage message = new PkgMessage(0, "C", 0, "S", "a", credenciales.toString());
                //enviamos los datos al servidor
                toServer.println(message.toJSON());
                // The server must answer with one newline-terminated line; readLine blocks until
                // it arrives, the stream closes or the timeout fires.
                toServer.flush();
                //- Lee la respuesta del servidor.
                String info = fromServer.readLine();

                result = -1L;
                if (info != null)
                {
                    Log("Respuesta de validacion: " + info);

                    message = new PkgMessage(info);

                    if (message != null)
                    {
                        // The packet's value must itself be a JSON object. A parse failure jumps
                        // to the catch with result already -1, so the generic message stays.
                        JSONObject pkgResp = new JSONObject(message.getValor());

                        if (message.getEstado().equalsIgnoreCase("a"))
                        {
                            // Only replies in state "a" carry a result. error_id 1 and 2 have
                            // their own messages; any other id reads num_servicio, and if that key
                            // is missing, getInt throws and result keeps the error_id.
                            result = pkgResp.getInt("error_id");

                            if (result == 1)
                            {
                                msgErrorTCP = "Este número no tiene permisos para solicitar servicios.";
                            }
                            else
                            {
                                if (result == 2)
                                {
                                    msgErrorTCP = "Actualmente tiene un servicio que se está atendiendo.";
                                }
                                else
                                {
                                    //obtenemos el numero de servicio que nos entrego el servidor
                                    idServicio = pkgResp.getInt("num_servicio");
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure ends up here, so result keeps whatever it held when the exception
                // was thrown.
                e.printStackTrace();
            }
            finally
            {
                // The three closes run in order inside one try, so an exception from one skips the
                // ones after it.
                try
                {
                    //- Cierra todo fromServer, toServer, socket
                    if (toServer != null)
                    {
                        toServer.close();
                    }
                    if (fromServer != null)
                    {
                        fromServer.close();
                    }
                    if (socket != null)
                    {
                        socket.close();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            // The numeric result goes out as a string, which onPostExecute parses back to an int.
            return String.valueOf(result);
        }

        @Override
        protected void onPostExecute(String valor)
        {
            int result = Integer.parseInt(valor);

            progreso.dismiss();
            Log("El resultado de la validacion de licencias es: " + result);

            // Both checks are needed: a reply of error_id 0 with num_servicio 57 opens the waiting
            // screen for service 57, while error_id 0 without a positive number shows the error
            // dialog.
            if (result == 0 && idServicio > 0)
            {
                EsperarAsignacion();
            }
            else
            {
                // The dialog text comes from msgErrorTCP as the background step left it.
                MuestraFallo(result);
            }
        }
    }

    private void Log(String msg) {
        Log.d(getString(R.string.app_name), msg);
    }

    private void LeerInformacionDelCliente(JSONObject credenciales) {
        try
        {
            Registry registro = new Registry(this);
            //Abrimos las preferencias solo para leer las crendenciales.
            registro.OpenToRead();
            // The name is built as first name, paternal and maternal surname joined by single
            // spaces, with missing keys read as empty; only a first name "X" gives "X" plus two
            // trailing spaces. idcliente defaults to 0.
            SharedPreferences reg = registro.getReader();
            //Recorremos lo leido y lo colocamos en el json de credenciales.
            credenciales.put("nombre", reg.getString("nombre", "") + " " + reg.getString("ape_paterno", "") + " " + reg.getString("ape_materno", ""));
            credenciales.put("idcliente", reg.getInt("idcliente", 0));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String GetDireccion() {
        // For example, street "60", number "123" and cross streets "45 y 47" give "C. 60 #123 POR
        // 45 y 47".
        return "C. " + ((EditText) findViewById(R.id.edtCalle)).getText().toString() +
                " #" + ((EditText) findViewById(R.id.edtNumero)).getText().toString() + " POR " +
                ((EditText) findViewById(R.id.edtCruzamientos)).getText().toString();
    }

    @NonNull
    private String getColonia() {
        return ((EditText) findViewById(R.id.edtColonia)).getText().toString();
    }

    private String getReferencia() {
        return ((EditText) findViewById(R.id.edtReferencia)).getText().toString();
    }

    private String getDestino() {
        return ((EditText) findViewById(R.id.edtDestino)).getText().toString();
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog)
    {
        // Confirming any message box hosted by this activity goes straight to the waiting screen
        // with the current idServicio.
        this.EsperarAsignacion();
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog)
    {

    }

    private void EsperarAsignacion()
    {
        Intent intent = new Intent(this, EsperaAsignacionActivity.class);

        //pasamos el id del servicio a la siguiente pantalla
        Bundle b = new Bundle();
        // The waiting screen receives the service number under the same "idservicio" key that
        // CalificarActivity reads.
        b.putInt("idservicio", this.idServicio);
        intent.putExtras(b);

        startActivity(intent);
        overridePendingTransition(R.anim.slide2, R.anim.slide);
    }

    private void MuestraFallo(final int tipoFallo)
    {
        // The task can finish after the user has left, so the dialog is skipped while the activity
        // is finishing.
        if(!isFinishing())
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setTitle("Error en la validación");

            String errMsg = this.msgErrorTCP;

            alertDialogBuilder.setMessage(errMsg);
            alertDialogBuilder.setPositiveButton("Ok",null);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /*
     *  Método que valída que el formulario cuente con toda la información necesaria.
     *   @param Ninguno
     *   @return boolean true -> Hay toda la información, false -> No hay toda la información
     */
    private boolean ValidaDatos()
    {
        // Fields are checked in form order: street, number, cross streets, neighbourhood,
        // reference, destination. Only the first empty one is flagged per tap, so further empty
        // fields show errors on later taps.
        boolean resultado = true;

        if (((EditText)findViewById(R.id.edtCalle)).getText().length() < 1)
        {
            resultado = false;
            ((EditText)findViewById(R.id.edtCalle)).setError("Debe colocar la calle del lugar");
        }
        else if (((EditText)findViewById(R.id.edtNumero)).getText().length() < 1)
        {
            resultado = false;
            ((EditText)findViewById(R.id.edtNumero)).setError("Debe colocar el número de la casa");
        }
        else if (((EditText)findViewById(R.id.edtCruzamientos)).getText().length() < 1)
        {
            resultado = false;
            ((EditText)findViewById(R.id.edtCruzamientos)).setError("Debe colocar los cruzamientos");
        }
        else if (((EditText)findViewById(R.id.edtColonia)).getText().length() < 1)
        {
            resultado = false;
            ((EditText)findViewById(R.id.edtColonia)).setError("Debe colocar el nombre de la colonia");
        }
        else if (((EditText)findViewById(R.id.edtReferencia)).getText().length() < 1)
        {
            resultado = false;
            ((EditText)findViewById(R.id.edtReferencia)).setError("Debe ingresar alguna referencia para ubicar el lugar más rápido");
        }
        else if (((EditText)findViewById(R.id.edtDestino)).getText().length() < 1)
        {
            resultado = false;
            ((EditText)findViewById(R.id.edtDestino)).setError("Es necesario que nos especifique a donde viaja");
        }

        return resultado;
    }
}
