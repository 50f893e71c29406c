/*
 * Runs a sign-up screen that collects a user's names and email plus a camera photo of a voter
 * credential, then sends them to a registration URL. The photo flow checks runtime permissions and
 * stores the target path in intento_foto; after the camera returns, it shrinks the image and shows
 * that path in the credential field. On submit, the fields are validated, the photo is copied and
 * zipped, and everything is posted as multipart from a background task. The server's JSON
 * "estatus" then either shows an error toast or saves the user's data in preferences and opens the
 * next screen.
 */
package com.altarix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.altarix.clases.Compress;
import com.altarix.clases.CustomTypefaceSpan;
import com.altarix.clases.Registry;
import com.altarix.clases.TypefaceHelper;
import com.altarix.clases.Utilerias;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistroActivity extends AppCompatActivity {

    /**
     * Path the camera was told to write to; set by TomaFoto and read back in onActivityResult,
     * which only receives the request code and not the path. It is kept in the saved state, since
     * the screen may be recreated while the camera is open.
     */
    private String intento_foto = "";
    /**
     * Request codes 1 and 2 are both accepted by onActivityResult; 3 is used only for the
     * permission request, so the three values must stay distinct.
     */
    private static int LOAD_IFE = 1;
    private static int LOAD_COMPROBANTE = 2;
    /**
     * Landscape photos are capped by this width and portrait photos by the height below; each
     * limit applies only to its own orientation.
     */
    private static final int MAX_IMAGE_WIDTH = 800;
    private static final int MAX_IMAGE_HEIGHT = 480;
    private static int CAMERA_READ_STATE = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registro_activity);
        if (savedInstanceState != null)
            intento_foto = savedInstanceState.getString("intento_foto", "");
        TypefaceHelper.typeface(this);
        Toolbar actionBar = (Toolbar) findViewById(R.id.toolbar);
        TypefaceHelper.typeface(actionBar);
        setSupportActionBar(actionBar);
        // The font file name comes from a string resource; the span applies it to the whole
        // toolbar title.
        Typeface font = Typeface.createFromAsset(getAssets(), getString(R.string.fuente));
        SpannableString mNewTitle = new SpannableString(getString(R.string.txt_registrar));
        mNewTitle.setSpan(new CustomTypefaceSpan("", font), 0, mNewTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(mNewTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((ImageButton)findViewById(R.id.btnBuscarImagen)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TomaFoto(true);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("intento_foto", intento_foto);
    }

    /**
     * Returns true only when the photo can be taken right away; below API 23 permissions are
     * granted at install time, so it is always true there.
     */
    private boolean ValidaPermisosDeCamara(){
        boolean resp = false;
        Log("Entramos a la funcion ValidaPermisosDeCamara ...");
        if (Build.VERSION.SDK_INT>= 23) {
            Log("Es una version de android para revisar ...");
            ArrayList<String> mylist = new ArrayList<String> ();

            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                mylist.add(android.Manifest.permission.CAMERA);
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                mylist.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                mylist.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);

            Log("mylist.size() = " + mylist.size());

            // When something is missing, the request popup is shown and false is returned; the
            // photo is retried later from onRequestPermissionsResult.
            if (mylist.size() > 0 ) {
                String[] mStringArray = new String[mylist.size()];
                String[] permisos = mylist.toArray(mStringArray);

                Log("Llamamos a ActivityCompat.requestPermissions ...");

                /** * Llamamos al popup para validar el uso de estos permisos */
                ActivityCompat.requestPermissions(this, permisos, CAMERA_READ_STATE);
            }else
                resp = true;
        }else
            resp = true;
        Log("resp = "+resp);
        return resp;
    }

    /**
     * Uses the data directory when the external storage state is null, otherwise the external
     * storage root; the result is the base for the temporary images folder.
     */
    private File GetDirectorioValido(){
        File directory=null;
        if (Environment.getExternalStorageState() == null) {
            directory = Environment.getDataDirectory();
        }
        else if (Environment.getExternalStorageState() != null) {
            directory = Environment.getExternalStorageDirectory();
        }
        else if (getFilesDir() != null) {
            directory = getFilesDir();
        }
        return directory;
    }

    /**
     * The flag only selects the request code; both codes are handled the same way on return.
     */
    private void TomaFoto(boolean esIfe) {
        if (ValidaPermisosDeCamara()) {
            Intent photoCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Utilerias util = new Utilerias(this);
            String directorio = GetDirectorioValido() + getString(R.string.IMAGES_DIR_TEMP);
            // Hashing the current time in milliseconds gives a file name that differs for every
            // capture made at least a millisecond apart.
            String just_name = util.toMd5(String.valueOf(Calendar.getInstance().getTimeInMillis()));
            String nombre_foto = just_name + ".jpg";
            String ruta_final = directorio + nombre_foto;

            File direc;
            direc = new File(directorio);
            // A failed mkdirs is only logged; the capture intent is still started with a path
            // inside that folder.
            if (!direc.exists()) {
                if (!direc.mkdirs()) {
                    Log("NO SE CREO el directorio destino de la imagen: " + directorio);
                } else {
                    Log("SE CREO el directorio destino de la imagen: " + directorio);
                }
            } else
                Log("El directorio ya existe: " + directorio);

            // An IOException here is only printed and does not stop the capture.
            try {
                File.createTempFile(just_name, ".jpg", new File(directorio));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Must be saved before startActivityForResult, because the result callback relies on
            // it to find the written photo.
            intento_foto = ruta_final;
            Log("El archivo de la foto sera: " + intento_foto);
            photoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(ruta_final)));
            startActivityForResult(photoCaptureIntent, esIfe?LOAD_IFE:LOAD_COMPROBANTE);
        }else
            Log("No tiene permisos para tomar foto !!!");
    }

    /**
     * Works out a smaller target size that keeps the aspect ratio and resizes only when the limit
     * for that orientation is exceeded; a missing file is just logged.
     */
    private void AjustaImagen(String imagePath){
        int new_width = 0;
        int new_height = 0;

        File arc = new File(imagePath);
        if (!arc.exists())
            Log("No existe la foto que se tomo de la camara");
        else {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Reads only the dimensions, without decoding pixels; if decoding fails, outWidth and
            // outHeight are -1 and no resize happens.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, bounds);
            //Ajustamos las imagenes
            boolean apaisada;
            // A square image counts as portrait, so it is limited by MAX_IMAGE_HEIGHT.
            if (bounds.outWidth > bounds.outHeight)
                apaisada = true;
            else
                apaisada = false;
            double factor;
            if (apaisada) {
                // si es apaisada, tomamos las proporciones por el ancho
                if (bounds.outWidth > MAX_IMAGE_WIDTH) {
                    new_width = MAX_IMAGE_WIDTH;
                    // Example: 3264x2448 gives factor 800/3264 ≈ 0.245 and a height of 600, so the
                    // target is 800x600.
                    factor = (double) new_width / (double) bounds.outWidth;
                    new_height = (int) (bounds.outHeight * factor);
                }
            } else {
                // se es portrait, tomamos nuestras proporciones por el alto
                if (bounds.outHeight > MAX_IMAGE_HEIGHT) {
                    new_height = MAX_IMAGE_HEIGHT;
                    // Example: 2448x3264 gives factor 480/3264 ≈ 0.147 and a width of 360, so the
                    // target is 360x480.
                    factor = (double) new_height / (double) bounds.outHeight;
                    new_width = (int) (bounds.outWidth * factor);
                }
            }
            // si hay ajustes por hacer, los hacemos
            if (new_width > 0 && new_height > 0)
                resizeImage(imagePath, new_width, new_height);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // check response for request_code permission
        if (requestCode == CAMERA_READ_STATE) {
            // An empty result means the dialog was dismissed, and nothing further happens.
            if (grantResults.length > 0) {
                boolean todosOk = true;
                // The loop stops at the first denied permission; the photo is retried only when
                // every requested permission was granted.
                for (int i=0;i<grantResults.length && todosOk;i++){
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                        todosOk = false;
                    else
                        Log("No tiene permisos de: "+grantResults[i]);
                }
                if (todosOk)
                    TomaFoto(true);
            }
        }
    }

    /**
     * Replaces the file at the same path with a JPEG at quality 80. First it decodes roughly with
     * an integer sample size, then scales to fit exactly inside the target.
     */
    private void resizeImage(final String pathOfInputImage, final int dstWidth, final int dstHeight){
        try{
            // load only image info
            final InputStream entrada = new FileInputStream(pathOfInputImage);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(entrada, null, options);
            entrada.close();

            // determine size
            int inWidth = options.outWidth;
            int inHeight = options.outHeight;

            // unscaled bitmap
            final InputStream entrada2 = new FileInputStream(pathOfInputImage);
            // higher value reduce the image size to a fraction
            BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
            // Integer division gives the power-of-two hint for the decoder. For 3264x2448 into
            // 800x600 the ratio is max(4, 4) = 4, so the decode is about 816x612. Callers only
            // pass targets smaller than the source, so the ratio is at least 1.
            int ratio = Math.max(inWidth / dstWidth, inHeight / dstHeight);
            sampleOptions.inSampleSize = ratio;
            Bitmap roughBitmap = BitmapFactory.decodeStream( entrada2, null, sampleOptions );
            entrada2.close();

            // scale to the exact destination size
            Matrix m = new Matrix();
            RectF inRect = new RectF( 0, 0, roughBitmap.getWidth(), roughBitmap.getHeight() );
            RectF outRect = new RectF( 0, 0, dstWidth, dstHeight );
            // With CENTER fitting, values[0] and values[4] hold the uniform scale. Here it is
            // min(800/816, 600/612) ≈ 0.98, which gives roughly 800x600.
            m.setRectToRect( inRect, outRect, Matrix.ScaleToFit.CENTER );
            float[] values = new float[9];
            m.getValues( values );
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(
                    roughBitmap,
                    (int) (roughBitmap.getWidth() * values[0]),
                    (int) (roughBitmap.getHeight() * values[4]),
                    true);

            try {
                FileOutputStream out = new FileOutputStream(pathOfInputImage);
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.close();
            } catch (Exception e) {
                Log(e.getMessage());
            }
        }catch (IOException e){
            Log(e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            Log("resultCode = " + resultCode);
            // A cancelled capture (resultCode other than RESULT_OK) leaves the field unchanged, so
            // validation keeps asking for the photo.
            if (requestCode == LOAD_IFE || requestCode == LOAD_COMPROBANTE) {
                if (resultCode == RESULT_OK) {
                    AjustaImagen(intento_foto);
                    AsignaRuta(intento_foto);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Filling this field is what lets ValidaDatos accept the form; ComprimeImagenes later reads
     * the path back from it.
     */
    private void AsignaRuta(String ruta) {
        ((TextView) findViewById(R.id.edtIFE)).setText(ruta);
    }

    /**
     * Hides the form and shows the progress bar before the request starts; onPostExecute restores
     * it on an error status or an answer it cannot read.
     */
    private void registrarUsuario(){
        if (ValidaDatos()){
            OcultaObjetos(true);
            new RegistraUsuario().execute( getBaseContext());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean resp=true;
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.UserRegistrar:
                registrarUsuario();
                break;
            case android.R.id.home:
                // app icon in action bar clicked; go home
                NavUtils.navigateUpFromSameTask(this);
                overridePendingTransition(R.anim.slide2, R.anim.slide);
            break;
            default:
                resp= super.onOptionsItemSelected(item);
            break;
        }
        return resp;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_registrar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * true swaps the form for the progress bar, and false swaps it back.
     */
    private void OcultaObjetos(boolean esInicio){
        findViewById(R.id.scroll_view).setVisibility(esInicio? View.GONE : View.VISIBLE);
        findViewById(R.id.progressBar1).setVisibility(esInicio? View.VISIBLE:View.GONE);
    }

    /**
     * Runs inside doInBackground. The phone number comes from the stored preferences rather than
     * the form, and the text fields are sent as typed, not trimmed.
     */
    private String EnviaDatos(){
        String resp="";

        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();

        Utilerias util = new Utilerias(this);
        Registry registro = new Registry(this);
        registro.OpenToRead();

        postParameters.add(new BasicNameValuePair("imei", util.getImei()));
        postParameters.add(new BasicNameValuePair("celular", registro.getReader().getString("celular","")));
        postParameters.add(new BasicNameValuePair("ape_paterno", ((EditText) findViewById(R.id.edtApePaterno)).getText().toString()));
        postParameters.add(new BasicNameValuePair("ape_materno", ((EditText) findViewById(R.id.edtApeMaterno)).getText().toString()));
        postParameters.add(new BasicNameValuePair("nombre", ((EditText) findViewById(R.id.edtNombre)).getText().toString()));
        postParameters.add(new BasicNameValuePair("email", ((EditText) findViewById(R.id.edtEmail)).getText().toString()));
        // Its boolean result is ignored; if copying or zipping throws, no image parameters are
        // added and only the text fields are posted.
        ComprimeImagenes(postParameters);

        String res = postAttachment(getString(R.string.URL_USER_REGISTRO),postParameters);
        // Returns "" when postAttachment failed, which onPostExecute then shows as a communication
        // error.
        if (!res.isEmpty()) {
            Log("Respuesta = "+res);
            resp=res;
        }

        return resp;
    }

    /**
     * Status "B" opens CentralActivity and any other accepted status (that is, "P") opens
     * EnProcesoActivity. The call to finish keeps this screen off the back stack.
     */
    private void IniciaLabor(int idcliente,String estatus){
        CopiaValores(idcliente, estatus);
        Intent intent;
        if (estatus.compareToIgnoreCase("B") == 0) {
            intent = new Intent(this, CentralActivity.class);
        }else{
            intent = new Intent(this, EnProcesoActivity.class);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.slide2, R.anim.slide);
        finish();
    }

    /**
     * commit writes synchronously, so the id, status and trimmed names are stored before the next
     * activity starts and reads them.
     */
    private void CopiaValores(int idcliente, String estatus) {
        Registry registro = new Registry(this);
        registro.OpenToWrite();
        SharedPreferences.Editor prefEditor = registro.getEditor();
        Utilerias util = new Utilerias(this);

        prefEditor.putInt("idcliente", idcliente);
        prefEditor.putString("estatus", estatus );
        prefEditor.putString("imei", util.getImei());
        prefEditor.putString("nombre", ((EditText) findViewById(R.id.edtNombre)).getText().toString().trim() );
        prefEditor.putString("ape_paterno", ((EditText) findViewById(R.id.edtApePaterno)).getText().toString().trim());
        prefEditor.putString("ape_materno", ((EditText) findViewById(R.id.edtApeMaterno)).getText().toString().trim());

        prefEditor.commit();
    }

    private void MuestraFallo(String tipoFallo){
        String msg;
        // "E" shows the communication-error message; every other rejected status, for example "X",
        // shows the invalid-phone message.
        if ("E".equals(tipoFallo)) {
            msg = "No se pudo registrar su información debido a un problema en la comunicación, inténtelo más tarde.";
        } else {
            msg="Su número celular no es válido.";
        }
        Toast.makeText(this,msg, Toast.LENGTH_LONG).show();
    }

    /**
     * The Context passed to execute is not used; all work goes through the enclosing activity's
     * methods.
     */
    private class RegistraUsuario extends AsyncTask<Context, Void, String> {
        @Override
        protected String doInBackground(Context... params) {
            return EnviaDatos();
        }

        @Override
        protected void onPostExecute(String result) {
            JSONObject response;
            try {
                response = (new JSONObject(result));
                // Only "P" or "B", in any letter case, count as success; anything else shows the
                // failure toast and brings the form back.
                if (!(response.getString("estatus").compareToIgnoreCase("P") == 0 || response.getString("estatus").compareToIgnoreCase("B") == 0)) {
                    MuestraFallo(response.getString("estatus"));
                    OcultaObjetos(false);
                } else {
                    //Procedemos a IniciarLabor, con el id del cliente y su estatus que reincio
                    IniciaLabor(response.getInt("idcliente"), response.getString("estatus"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                MuestraFallo("E");
                OcultaObjetos(false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        NavUtils.navigateUpFromSameTask(this);
        overridePendingTransition(R.anim.slide2, R.anim.slide);
    }

    /**
     * Checks the fields in a fixed order and marks only the first failing one, so the user sees
     * one error at a time; true only when all pass.
     */
    private boolean ValidaDatos(){
        boolean resultado = false;

        if (((EditText) findViewById(R.id.edtNombre)).getText().length()<1){
            ((EditText) findViewById(R.id.edtNombre)).setError("Debe colocar su nombre");
        }else if (((EditText) findViewById(R.id.edtApePaterno)).getText().length()<1){
            ((EditText) findViewById(R.id.edtApePaterno)).setError("Debe colocar su nombre apellido paterno");
        }else if (((EditText) findViewById(R.id.edtApeMaterno)).getText().length()<1){
            ((EditText) findViewById(R.id.edtApeMaterno)).setError("Debe colocar su nombre apellido materno");
        }else if (!isValidEmail(((EditText) findViewById(R.id.edtEmail)).getText())){
            ((TextView) findViewById(R.id.edtEmail)).requestFocus();
            ((TextView) findViewById(R.id.edtEmail)).setError("El correo electrónico ingresado no es válido");
        }else if (((TextView) findViewById(R.id.edtIFE)).getText().toString().isEmpty()){
            ((TextView) findViewById(R.id.edtIFE)).requestFocus();
            ((TextView) findViewById(R.id.edtIFE)).setError("Debe seleccionar la foto de su credencial de elector");
        }else
            resultado=true;

        return resultado;
    }

    /**
     * Null or empty input is false; otherwise the text must match Android's EMAIL_ADDRESS pattern.
     */
    public static final boolean isValidEmail(CharSequence target) {
        boolean resp=false;
        if (!TextUtils.isEmpty(target)) {
            if (android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches())
                resp=true;
        }
        return  resp;
    }

    /**
     * Every message of this screen goes to logcat at debug level under one tag.
     */
    public void Log(String data){
        android.util.Log.d("Taxi TCP Client", data);
    }

    /**
     * Copies the photo to "ife.<extension>" in the temp folder, zips that copy into
     * "credenciales_<millis>.zip", and adds the zip's base name under both "imagen" and
     * "imagenes". The extension is the text after the last dot of the path in the field.
     */
    private boolean ComprimeImagenes(ArrayList<NameValuePair> postParameters){
        boolean resp=false;

        try {

            String[] filenameArray = ((TextView) findViewById(R.id.edtIFE)).getText().toString().split("\\.");
            String extension_ife = filenameArray[filenameArray.length - 1];

            String[] imagenes = {((TextView) findViewById(R.id.edtIFE)).getText().toString()};
            // This always builds on the external storage root, while TomaFoto uses
            // GetDirectorioValido. The two resolve to the same folder whenever the storage state
            // is non-null.
            String[] imagenes_dest = {Environment.getExternalStorageDirectory() + getString(R.string.IMAGES_DIR_TEMP) + "ife." + extension_ife};

            if (!new File(Environment.getExternalStorageDirectory() + getString(R.string.IMAGES_DIR_TEMP)).exists())
                new File(Environment.getExternalStorageDirectory() + getString(R.string.IMAGES_DIR_TEMP)).mkdirs();

            Utilerias.copyFile(imagenes[0], imagenes_dest[0]);

            //Procedemos a comprimir las imagenes
            long id = System.currentTimeMillis();
            String zipName = Environment.getExternalStorageDirectory() + getString(R.string.IMAGES_DIR_TEMP) + "credenciales_" + id + ".zip";
            Compress c = new Compress(imagenes_dest, zipName);
            c.zip();
            // "imagen" is sent as plain text. "imagenes" is the key postAttachment turns into the
            // zip file upload, so that exact name must be kept.
            postParameters.add(new BasicNameValuePair("imagen", "credenciales_" + id));
            postParameters.add(new BasicNameValuePair("imagenes", "credenciales_" + id));
            resp=true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return resp;
    }

    /**
     * Posts every pair as a multipart part and returns the response body as text, or "" when
     * anything throws.
     */
    private String postAttachment(String url,ArrayList<NameValuePair> nameValuePairs){
        String result="";
        HttpClient httpClient = new DefaultHttpClient();
        HttpContext localContext = new BasicHttpContext();
        HttpPost httpPost = new HttpPost(url);
        BufferedReader reader=null;
        Log("Ruta de URL: " + url);

        try {
            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

            for(int index=0; index < nameValuePairs.size(); index++) {

                // Rebuilds the zip path from the temp folder and the value. For
                // "credenciales_1700" it uploads ".../credenciales_1700.zip".
                if (nameValuePairs.get(index).getName().equalsIgnoreCase("imagenes")) {
                    // If the key equals to "imagenes", we use FileBody to transfer the zip file
                    entity.addPart(nameValuePairs.get(index).getName(), new FileBody(new File(Environment.getExternalStorageDirectory() + getString(R.string.IMAGES_DIR_TEMP) + getFileName(nameValuePairs.get(index).getValue()) + ".zip")));
                } else {
                    // Normal string data
                    entity.addPart(nameValuePairs.get(index).getName(), new StringBody(nameValuePairs.get(index).getValue()));
                }
            }

            httpPost.setEntity(entity);

            HttpResponse response = httpClient.execute(httpPost, localContext);
            reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            StringBuffer sb = new StringBuffer("");
            String line = "";
            String NL = System.getProperty("line.separator");
            // Each line is followed by the platform line separator, so a non-empty result ends
            // with one; JSONObject accepts that trailing whitespace.
            while ((line = reader.readLine()) != null) {
                sb.append(line + NL);
            }
            reader.close();

            result = sb.toString();

        } catch (Exception e) {
        e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Returns the text before the first dot, or the whole string when there is none, as with the
     * dot-free zip base names passed here.
     */
    private String getFileName(String archivo){
        return  archivo.split("\\.")[0];
    }
}
