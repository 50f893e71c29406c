/*
 * Checks that the phone number typed on this screen is registered before letting the user go on.
 * The registrar menu item validates the ten-character field, swaps the input panel for a progress
 * bar and runs ValidaCelular. Its background step sends the IMEI and number as one JSON line over
 * a TCP socket and reads one reply line. Back on the UI thread, the reply either becomes an error
 * toast that brings the panel back, or is stored in preferences by CopiaValores and used by
 * IniciaLabor to pick the next activity. tcp_server is only filled in onCreate, so the socket call
 * depends on onCreate having run first.
 */
package com.altarix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.altarix.clases.CustomTypefaceSpan;
import com.altarix.clases.PkgMessage;
import com.altarix.clases.Registry;
import com.altarix.clases.TypefaceHelper;
import com.altarix.clases.Utilerias;
import com.selteria.clases.TaxiConstant;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends AppCompatActivity{
    /**
     * Host name read from a string resource in onCreate; before that it is null.
     */
    String tcp_server;
    int tcp_port=TaxiConstant.LISTENING_PORT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_activity);
        tcp_server=getString(R.string.servidor_tcp);
        // Crea la fuente para todos los objetos
        TypefaceHelper.typeface(this);
        // Crea la fuente para la barra principal
        Toolbar actionBar = (Toolbar) findViewById(R.id.toolbar);
        TypefaceHelper.typeface(actionBar);
        setSupportActionBar(actionBar);
        // Cambiamos la tipografia del titulo
        Typeface font = Typeface.createFromAsset(getAssets(), getString(R.string.fuente));
        SpannableString mNewTitle = new SpannableString( "Mi teléfono");
        mNewTitle.setSpan(new CustomTypefaceSpan("", font), 0 , mNewTitle.length(),  Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle( mNewTitle);
    }

    /**
     * Only the registrar item is handled here; any other id goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.UserRegistrar:
                ValidaNumero();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_registrar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Mostrar true shows the input panel and hides the progress bar, and false does the opposite,
     * so the two are never visible together.
     */
    private void OcultaObjetos(boolean Mostrar){
        findViewById(R.id.pnlCelular).setVisibility(Mostrar?View.VISIBLE:View.GONE);
        findViewById(R.id.progressBar1).setVisibility(Mostrar?View.GONE:View.VISIBLE);
    }

    private void ValidaNumero(){
        // The check counts characters, not digits: exactly 10 passes, and any other length sets
        // the field error and starts no request.
        if(((EditText)findViewById(R.id.edtCelular)).getText().length()!=10)
            ((EditText)findViewById(R.id.edtCelular)).setError("Debe colocar su número celular completo a 10 dígitos");
        else {
            OcultaObjetos(false);
            // The base context is passed only so the background step can read the IMEI through
            // Utilerias.
            new ValidaCelular().execute(getBaseContext());
        }
    }

    // Conecta con el servidor TCP y realiza el envio y recepción del mensaje
    private String PreguntaAlServer(Context ContCtx){
        // respu encodes the outcome. It stays -5 if anything fails before readLine returns,
        // becomes -1 once it returns, and is replaced by the reply's value only when that value
        // parses as JSON and the state is CC. For example, a refused connection leaves -5, a
        // server that closes without sending leaves -1, and a reply whose value is not JSON
        // throws, is caught and leaves -1.
        String respu="-5";
        PrintWriter out = null;
        BufferedReader in = null;
        Socket socket = null;
        // Enviamos el IMEI como un chequeo basico de seguridad
        try {
            Log("Iniciamos la validacion de licencias con el servidor TCP ...");
            // Conecta con el servidor TCP, e inicia un canal de entrada de datos
            socket = new Socket(tcp_server, tcp_port);
            // Reads block at most 20000 ms; a timeout throws, is caught below and leaves respu at
            // -5.
            socket.setSoTimeout(20000);
            Log("Nos conectamos al servidor: [" + tcp_server + ":" + tcp_port + "]");
            out = new PrintWriter(socket.getOutputStream(), false);
            out.flush();
            Log("Obtenemos el PrinterWriter ...");
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            Log("Obtenemos el BufferedReader ...");
            String imei;
            imei=new Utilerias(ContCtx).getImei();
            // Enviamos el paquete de validacion del celular al servidor TCP
            JSONObject jPkg =new JSONObject();
            jPkg.put("imei",imei);
            jPkg.put("celular",((EditText)findViewById(R.id.edtCelular)).getText().toString());
            // The package carries the JSON text as its value, and it is sent with these fixed
            // header arguments.
            PkgMessage pkg = new PkgMessage(0, "C", 0, "S", "CC", jPkg.toString());
            Log("Enviamos autenticacion: " + pkg.toJSON());
            // The request is sent as a single line, and exactly one line is read back.
            out.println(pkg.toJSON());
            out.flush(); // Fuerza el envio del strem
            String info = in.readLine();
            respu="-1";
            Log("Respuesta de validacion: " + info);
            if (info != null) {
                // Crea un paquete a partir del string recibido
                PkgMessage resp =new PkgMessage(info);
                if(resp!=null){
                    // Verifica que el valor recibido sea JSON valido
                    new JSONObject(resp.getValor());
                    // Any state other than CC keeps -1, which onPostExecute treats as a failure.
                    if(resp.getEstado().equals("CC"))
                        respu=resp.getValor();
                }
            }
        }
        catch (Exception e) {e.printStackTrace();}
        finally {
            // The null checks cover an exception thrown before a stream or the socket was created,
            // so whatever was opened is closed.
            try {
                if (out != null) out.close();
                if (in != null) in.close();
                if (socket != null) socket.close();
            }catch(Exception e){e.printStackTrace();}
        }
        return respu;
    }

    // Condiciones de permitido iniciar labor
    private void IniciaLabor(JSONObject response){
        // intent stays null when a key is missing or no rule matches, which leads to the generic
        // error. CopiaValores runs before any of these checks.
        Intent intent=null;
        // Copia los datos en la memoria del teléfono
        CopiaValores(response);
        // Si la informacion fue recibida, entonces iniciamos la sesion
        try {
            // Estado N opens registration whatever the estatus. Otherwise estatus B opens the main
            // screen and P or V opens the in-progress screen, all compared without case.
            if(response.getString("estado").compareToIgnoreCase("N")==0)
                intent=new Intent(this, RegistroActivity.class);
            else{
                if (response.getString("estatus").compareToIgnoreCase("B")==0)
                    intent=new Intent(this, CentralActivity.class);
                else if(response.getString("estatus").equalsIgnoreCase("P") || response.getString("estatus").equalsIgnoreCase("V"))
                    intent=new Intent(this, EnProcesoActivity.class);
            }
        } catch (JSONException e) { e.printStackTrace();
        }
        if (intent == null) {
            MuestraFallo("E", "");
            return;
        }
        // The transition override has to follow startActivity, and finish removes this screen so
        // Back does not return to it.
        startActivity(intent);
        overridePendingTransition(R.anim.slide2, R.anim.slide);
        finish();
    }

    // Copia los datos en la memoria del teléfono
    private void CopiaValores(JSONObject response){
        // Client fields are written only when idcliente is present and non-null, while the typed
        // number is always written.
        Registry registro=new Registry(this);
        registro.OpenToWrite();
        SharedPreferences.Editor prefEditor=registro.getEditor();
        // If any client field is missing, getString throws before commit, so commit is skipped for
        // every staged value, the number included.
        try {
            if(!response.isNull("idcliente")){
                prefEditor.putInt("idcliente",response.getInt("idcliente"));
                prefEditor.putString("estatus",response.getString("estatus"));
                prefEditor.putString("nombre",response.getString("nombre"));
                prefEditor.putString("ape_paterno",response.getString("ape_paterno"));
                prefEditor.putString("ape_materno",response.getString("ape_materno"));
            }
            prefEditor.putString("celular",((EditText)findViewById(R.id.edtCelular)).getText().toString());
            prefEditor.commit();
        } catch (JSONException e) { e.printStackTrace();}
    }

    /**
     * With type E the message is the generic retry text. Otherwise estatus V gives the
     * invalid-number text, and any other combination shows an empty toast. In every case the input
     * panel is shown again.
     */
    private void MuestraFallo(String tipoFallo,String estatus){
        String msg="";
        if("E".equals(tipoFallo))
            msg="No se pudo validar su información, inténtelo más tarde.";
        else if(estatus.equalsIgnoreCase("V"))
            msg="Su número celular no es válido.";
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        OcultaObjetos(true);
    }

    /**
     * Sends the IMEI and the typed number as multipart fields to the URL_VALIDA_CEL resource and
     * returns the body, or an empty string when postAttachment returns nothing. It does network
     * I/O, so it blocks the calling thread.
     */
    private String EnviaDatos(){
        String resp="";
        ArrayList<NameValuePair> postParameters = new ArrayList<>();
        Utilerias util=new Utilerias(this);
        Log("imei = "+util.getImei());
        Log("celular = "+((EditText)findViewById(R.id.edtCelular)).getText().toString());
        postParameters.add(new BasicNameValuePair("imei", util.getImei()));
        postParameters.add(new BasicNameValuePair("celular", ((EditText)findViewById(R.id.edtCelular)).getText().toString()));
        String res = postAttachment(getString(R.string.URL_VALIDA_CEL),postParameters);
        if(!res.isEmpty()) {
            Log("Respuesta = "+res);
            resp=res;
        }
        return resp;
    }

    /**
     * Every message goes to the debug log under one fixed tag.
     */
    public void Log(String data){
        android.util.Log.d("Taxi TCP Client", data);
    }

    /**
     * Runs PreguntaAlServer off the UI thread and handles its result back on it, where the views
     * can be changed.
     */
    private class ValidaCelular extends AsyncTask<Context,Void,String>{
        @Override
        protected String doInBackground(Context... params) {
            return PreguntaAlServer(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Both sentinel codes from PreguntaAlServer map to the generic error; any other result
            // is parsed as JSON.
            if("-1".equals(result) || "-5".equals(result)){
                // Muestra el Toast de error
                MuestraFallo("E","");
            } else {
                try {
                    JSONObject response=new JSONObject(result);
                    // Only estado S with an estatus other than V, or estado N, go on to
                    // IniciaLabor. For example, S with V goes to MuestraFallo with estatus V and
                    // shows the invalid-number text.
                    if((response.getString("estado").compareToIgnoreCase("S")==0 && response.getString("estatus").compareToIgnoreCase("V")!=0) ||
                            response.getString("estado").compareToIgnoreCase("N")==0)
                        IniciaLabor(response);
                    else
                        MuestraFallo(response.getString("estado"),response.isNull("estatus")?"":response.getString("estatus"));
                } catch (JSONException e) { e.printStackTrace(); }
            }
        }
    }

    /**
     * Builds a browser-compatible multipart body from the pairs in list order, runs the POST and
     * reads the whole response body as text.
     */
    private String postAttachment(String url, ArrayList<NameValuePair> nameValuePairs) {
        String result = "";
        HttpClient httpClient = new DefaultHttpClient();
        HttpContext localContext = new BasicHttpContext();
        HttpPost httpPost = new HttpPost(url);
        BufferedReader br = null;
        try {
            MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            for (int index = 0; index < nameValuePairs.size(); index++) {
                reqEntity.addPart(nameValuePairs.get(index).getName(),
                        new StringBody(nameValuePairs.get(index).getValue()));
            }
            // Set the httpPost reqEntity
            httpPost.setEntity(reqEntity);

            HttpResponse response = httpClient.execute(httpPost, localContext);
            br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuffer sb = new StringBuffer("");
            String line = "";
            String NL = System.getProperty("line.separator");
            // Each line gets the platform line separator appended, so a non-empty body always ends
            // with one. For example, lines a and b become a, separator, b, separator.
            while ((line = br.readLine()) != null) {
                sb.append(line + NL);
            }
            br.close();
            // result is only assigned after the full read, so any exception, including a failed
            // connection, makes the method return an empty string.
            result = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {  try {br.close();} catch (IOException e) {e.printStackTrace();}
            }
        }
        return result;
    }
}
