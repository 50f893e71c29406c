package com.altarix;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.altarix.clases.Registry;
import com.altarix.clases.TypefaceHelper;
import com.altarix.servicios.Database;
import com.altarix.servicios.TcpClientTaxiService;
import com.selteria.clases.PkgMessage;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that waits for a taxi assignment. It exchanges packages with TcpClientTaxiService through
 * Messengers and reads the assigned service from the local services table.
 */
public class EsperaAsignacionActivity extends AppCompatActivity {
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private int id_servicio = 0;
    private int id_taxista = 0;
    private int id_cliente = 0;

    private String celular = "";
    private boolean HayDatos = false;
    private boolean mIsBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.asignacion_taxistas);
        //Definimos las fuentes por default del sistema
        TypefaceHelper.typeface(this);

        //Obtenemos el Id del usuario
        LeeIdCliente();

        //Definimos la barra de herramientas
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing);
        collapsingToolbarLayout.setTitle("Mi Servicio");
        collapsingToolbarLayout.setExpandedTitleColor(getResources().getColor(android.R.color.transparent));

        // id_servicio stays 0 when the intent carries no extras. LeeValores may later overwrite it
        // with the value from the database.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            id_servicio = extras.getInt("idservicio");
            //Definma en el display el no. de servicio
            ((TextView)findViewById(R.id.txtFolioServicio)).setText(String.valueOf(id_servicio));
        }

        //Habilitamos el entorno
        HabilitaEntorno();

        // Arrancamos el servicio de Intercambio de información
        ArrancaTcpService();


        findViewById(R.id.txtTelefono).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!celular.isEmpty()){
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+celular));
                    startActivity(intent);
                }
            }
        });


        //Definimos el procedimiento al llamado del botón de Calificar el servicio
        findViewById(R.id.btnCalificar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CalificarElServicio();
            }
        });

        //Si hay un estado guardado leemos los valores de la base de datos, si no, los limpiamos
        if (savedInstanceState != null){
            //Desde la base de datos
            LeeValores();
        }else{
            //Borramos los servicios almacenados
            LimpiaValores();
        }

    }

    private void CalificarElServicio() {
        Intent i = new Intent(this, CalificarActivity.class);
        Bundle b = new Bundle();
        b.putInt("idservicio",id_servicio);
        b.putInt("idcliente",id_cliente);
        i.putExtras(b);
        // Request code 5 is this screen's local code for the rating screen. onActivityResult
        // matches it without checking resultCode, so returning from the rating screen closes this
        // window even if nothing was rated.
        startActivityForResult(i, 5);
    }

    /**
     * Evento generado por el colector de resultados, al regresar de otras sesiones.
     * Al regresar de la calificación del servicio se cierra la ventana.
     *
     * @param requestCode indica el tipo de operación realizada
     * @param resultCode  Indica el resultado de la operación.
     * @param data        Contiene los datos.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // MSG_LIBERA_SERVICIO is sent with an empty package. InsertaPaquete skips empty strings, so
            // nothing is stored in paquetes; the message is only sent if the service is bound.
            case 5: //Calificación del servicio
                //El servicio fue calificado por el usuario, por lo tanto cerramos la ventana
                //Indicamos que no hace falta ligarnos al servicio, vamos a cerrar la ventana
                onUpdateService("", TcpClientTaxiService.MSG_LIBERA_SERVICIO);
                CierraActivity();
                break;
        }
    }

    private void CancelarElServicio() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        // The position of the chosen text (0, 1 or 2) is what gets sent as "razon".
        CharSequence[] items = {"Ya no necesito el taxi", "El taxi tardó demasiado", "Otro"};

        // Tapping any item cancels immediately, with no confirm step. Item 0 is pre-checked, but
        // only an actual tap triggers the cancellation.
        adb.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Procesamos la cancelación del servicio, de acuerdo a la posición
                MotivoDeCancelacion(which);
            }
        });
        adb.setNegativeButton("Cancelar", null);
        adb.setTitle("Motivo de cancelación");
        adb.show();

    }

    private void MotivoDeCancelacion(int which) {
        try {
            //Armamos el paquete de cancelación
            JSONObject json = new JSONObject();
            json.put("idservicio", id_servicio);
            json.put("idtaxista", id_taxista);
            json.put("estado", "G");
            json.put("razon", which);
            // "momento" is epoch milliseconds taken from the device clock.
            json.put("momento",  Calendar.getInstance().getTimeInMillis());
            PkgMessage pkg = new PkgMessage(id_cliente, "C", 0, "S", "I", json.toString());
            //Avisamos al service para que haga el envío
            onUpdateService(pkg.toJSON(), TcpClientTaxiService.MSG_PACKAGE);
            CierraActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void CierraActivity() {
        // Unregister and unbind first, then stop the service, then hand the original intent back
        // with RESULT_OK.
        doUnbindService();
        stopService(new Intent(this, TcpClientTaxiService.class));
        Intent intent = getIntent();
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Solicita el envio de un mensaje al servicio de Intercambio de información
     * @param pkg
     * @param tipo_msg
     */
    private void onUpdateService(String pkg, int tipo_msg) {
        // Creamos y enviamos un mensaje al servicio
        Message msg = new Message();
        msg.what = tipo_msg;
        Bundle bundle = new Bundle();
        // The "package" key is the same one onNewPackageReceiver reads from incoming messages.
        bundle.putString("package", pkg);
        msg.setData(bundle);

        try {
            //Lo ponemos en la cola de salida para el envío
            InsertaPaquete(pkg);
            if (mService != null)
                mService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Almacena el paquete en la base de datos como respaldo
     * @param msg PkgMessage
     */
    private void InsertaPaquete(String msg) {
        // Empty packages are never stored.
        if (!msg.isEmpty()) {
            Database db = new Database(this);
            SQLiteDatabase db_w = db.getWritableDatabase();
            db_w.execSQL("insert into paquetes (PAQUETE) values (?)", new Object[]{msg});
            db_w.close();
            db.close();
        }
    }


    /**
     * Evento invocado al presionar el botón de Back
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    private void LeeIdCliente(){
        //Leemos el Id del cliente
        Registry registro = new Registry(this);
        registro.OpenToRead();
        // id_cliente is 0 when no "idcliente" value has been saved.
        id_cliente = registro.getReader().getInt("idcliente", 0);

    }

    //Definimos el entorno de la ventana
    private void HabilitaEntorno() {
        // While HayDatos is false, the driver photo and panel are hidden and only the waiting
        // panel shows.
        if (HayDatos){
            //Se escondió el panel de espera
            ((LinearLayout)findViewById(R.id.pnlWait2)).setVisibility(View.GONE);

            //Debemos mostrar el panel de datos del taxista
            ((LinearLayout)findViewById(R.id.pnlTaxi2)).setVisibility(View.VISIBLE);

        }else{
            ((CircleImageView)findViewById(R.id.profile_image)).setVisibility(View.GONE);

            //No se ha regresado ninguna asignación, escondemos la información del taxista
            ((LinearLayout)findViewById(R.id.pnlTaxi2)).setVisibility(View.GONE);

            //Mostramos el panel de espera
            ((LinearLayout)findViewById(R.id.pnlWait2)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Regresa la confirmación de servicio
     * @param pkg Paquete regresado desde el servicio de intercambio de información
     */
    private void ConfirmaServicio(PkgMessage pkg) {
        try {
            //Asignamos los nuevos valores
            JSONObject obj = new JSONObject(pkg.getValor());
            // Only a "success" value of "P" (any case) fills the screen; other values are ignored.
            // A missing key throws JSONException, which is caught and printed, so fields already
            // set stay as they are.
            if (obj.getString("success").equalsIgnoreCase("P")){
                //El servicio fue asignado, vamos a presentar la última información del mismo
                ((TextView) findViewById(R.id.txtTaxista)).setText(obj.getString("taxista"));
                ((TextView) findViewById(R.id.txtVehiculo)).setText(obj.getString("auto"));
                //Leemos el Id del taxista
                id_taxista = obj.getInt("idtaxista");

                //Mostramos el celular
                celular = obj.getString("taxi_number");
                if (!celular.isEmpty()){
                    ((TextView)findViewById(R.id.txtTelefono)).setText(celular);
                    findViewById(R.id.txtTelefono).setVisibility(View.VISIBLE);
                    findViewById(R.id.lblTelefono).setVisibility(View.VISIBLE);
                }else{
                    findViewById(R.id.txtTelefono).setVisibility(View.GONE);
                    // With no phone number, the number and the call button are hidden.
                    findViewById(R.id.btnLlamar).setVisibility(View.GONE);
                }

                //Debemos armar la imagen que viene dentro
                if (!obj.getString("imagen").isEmpty()){
                    // The image URL is the base string from resources with the image name
                    // appended.
                    String url = getString(R.string.url_img_taxistas) + obj.getString("imagen");
                    //Vamos a presentar la imagen
                    CircleImageView imagen2 = (CircleImageView) findViewById(R.id.profile_image);
                    imagen2.setVisibility(View.VISIBLE);

                    Picasso.with(getApplicationContext()).setIndicatorsEnabled(true);
                    Picasso.with(getApplicationContext()).load(url).into(imagen2);
                    Log.d("Taxi", "Se carga la imagen del chofer");
                }else{
                    Log.d("Taxi", "No hay datos de imagen");
                }

                //Seteamos la bandera de que hay datos cargado en la ventana
                HayDatos = true;
                //Actualizamos los paneles de la ventana
                HabilitaEntorno();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lee los paquetes del Servicio de intercambio de información via Messenger
     *
     * @param bundle Datos en forma de Bundle
     */
    private void onNewPackageReceiver(Bundle bundle) {
        String msg = bundle.getString("package");
        PkgMessage pkg = new PkgMessage(msg);
        // Estado "F" carries an assignment and is parsed directly. "INT" reloads from the
        // database. Any other estado is ignored.
        if (pkg.getEstado().equalsIgnoreCase("F")) {
            //Determinamos cuál fue la acción:
            ConfirmaServicio(pkg);
        } else if (pkg.getEstado().equalsIgnoreCase("INT")){
            LeeValores();
        }
    }

    /**
     * Borra los servicios almacenados en la base de datos
     */
    private void LimpiaValores() {
        Database db = null;
        SQLiteDatabase db_r = null;
        try{
            db = new Database(this);
            db_r = db.getWritableDatabase();
            db_r.execSQL("delete from services");
        }finally {
            if (db_r != null)
                db_r.close();
            if (db != null)
                db.close();
        }
    }
    /**
     * Lee los datos del servicio almacenado en la base de datos
     */
    private void LeeValores() {
        Database db = null;
        SQLiteDatabase db_r = null;
        try{
            db = new Database(this);
            db_r = db.getReadableDatabase();
            // Only the row with the lowest IDSERVICIO is read, even if several are stored.
            Cursor c = db_r.rawQuery("select IDSERVICIO, IDTAXISTA, TAXISTA,AUTO,PLACAS,CELULAR,FOTO_TAXISTA from services ORDER BY IDSERVICIO LIMIT 1", null);
            if (c.moveToFirst()) {
                // This overwrites the service id that came in the intent extras.
                id_servicio = c.getInt(c.getColumnIndex("IDSERVICIO"));
                id_taxista = c.getInt(c.getColumnIndex("IDTAXISTA"));
                ((TextView) findViewById(R.id.txtTaxista)).setText(c.getString(c.getColumnIndex("TAXISTA")));
                ((TextView) findViewById(R.id.txtVehiculo)).setText(c.getString(c.getColumnIndex("AUTO")));
                celular = c.getString(c.getColumnIndex("CELULAR"));
                if (!celular.isEmpty()){
                    ((TextView)findViewById(R.id.txtTelefono)).setText(celular);
                    findViewById(R.id.txtTelefono).setVisibility(View.VISIBLE);
                    findViewById(R.id.lblTelefono).setVisibility(View.VISIBLE);
                }else{
                    findViewById(R.id.txtTelefono).setVisibility(View.GONE);
                    findViewById(R.id.btnLlamar).setVisibility(View.GONE);
                }
                //cargamos la imagen del taxista
                if (!c.getString(c.getColumnIndex("FOTO_TAXISTA")).isEmpty()){
                    String url = getString(R.string.url_img_taxistas) + c.getString(c.getColumnIndex("FOTO_TAXISTA"));
                    //Vamos a presentar la imagen
                    CircleImageView imagen2 = (CircleImageView) findViewById(R.id.profile_image);
                    imagen2.setVisibility(View.VISIBLE);

                    Picasso.with(getApplicationContext()).setIndicatorsEnabled(true);
                    Picasso.with(getApplicationContext()).load(url).into(imagen2);
                    Log.d("Taxi", "Se carga la imagen del chofer");
                }else{
                    Log.d("Taxi", "No hay datos de imagen");
                }


                //Seteamos la bandera de que hay datos cargado en la ventana
                HayDatos = true;
                //Actualizamos los paneles de la ventana
                HabilitaEntorno();

            }
            c.close();
        }finally {
                if (db_r != null)
                    db_r.close();
                if (db != null)
                    db.close();
        }
    }

    //Presenta el menú de cancelación en el Appbar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cancelar, menu);
        return true;
    }

    /**
     * Opciones del menú
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Escogemos el elemento del menú escogido
        boolean retValue = true;
        switch (item.getItemId()) {
            case R.id.btnCancelServicio:
                CancelarElServicio();
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    /**
     * Mensajeros y conexión con el servicio de intercambio de información
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    private Messenger mService = null;
    /**
     * mService is null until the connection is made and again after a disconnect, so every send is
     * guarded by a null check.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            try {
                //Registramos este cliente en el servicio
                Message msg = Message.obtain(null, TcpClientTaxiService.MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);

                msg = Message.obtain(null, TcpClientTaxiService.MSG_GET_PACKAGE);
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    /**
     * Quita al Servicio TCP de esta Actividad.
     */
    void doUnbindService() {
        if (mIsBound) {
            // DesSuscribimos del servicio
            if (mService != null) {
                try {
                    // This unregisters the client. A RemoteException is ignored because
                    // unbinding goes ahead either way.
                    Message msg = Message.obtain(null, TcpClientTaxiService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    /* Nada se hace */
                }
            }

            // Des-vinculamos la conexión existente
            unbindService(mConnection);
            // Clearing the flag stops a second call from unbinding twice.
            mIsBound = false;
        }
    }

    /**
     * Evento llamado al iniciar el formulario
     */
    @Override
    protected void onStart() {
        super.onStart();
        //Conectamos el Servicio TCP
        ArrancaTcpService();

    }

    /**
     * Arranca el Servicio y se vincula a esta actividad
     */
    private void ArrancaTcpService() {
        //Vinculamos y arrancamos el servicio de intercambio de información
        Intent i = new Intent(this, TcpClientTaxiService.class);
        // This is called from both onCreate and onStart, so on first launch bindService runs twice
        // with the same connection. mIsBound is set true without checking what bindService
        // returned.
        bindService(i, mConnection, Context.BIND_AUTO_CREATE);
        startService(new Intent(this, TcpClientTaxiService.class));

        mIsBound=true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinding on stop pairs with the rebind in onStart. The started service keeps running
        // until CierraActivity stops it.
        doUnbindService();
    }

    /**
     * IncomingHandler: Maneja la recepción de información del servicio
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Only MSG_PACKAGE is handled; its data bundle holds the package under "package".
                case TcpClientTaxiService.MSG_PACKAGE:
                    //Procesamos el paquete recibido
                    onNewPackageReceiver(msg.getData());
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

}
