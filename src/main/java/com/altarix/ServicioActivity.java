/*
 * Requests a taxi and follows the ride on one screen. onCreate reads the pickup address from the
 * intent extras and binds and starts TcpClientTaxiService. After 3 s it sends a request packet
 * with estado "E", and after 60 s it shows a no-driver screen unless a driver was assigned first.
 * Every outgoing packet (request, chat "H", cancellation "I") goes through onUpdateService, which
 * stores it in the local paquetes table and forwards it by Messenger when bound. Incoming packets
 * reach IncomingHandler and are dispatched by estado, while "INT" ticks reread the local services
 * and chat tables. fase_actual, Cancelado and idservicio are shared by all these paths and survive
 * recreation through the saved instance state.
 */
package com.altarix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;
import com.altarix.clases.ChatArrayAdapter;
import com.altarix.clases.ChatMessage;
import com.altarix.clases.Registry;
import com.altarix.clases.RotateLoading;
import com.altarix.clases.TypefaceHelper;
import com.altarix.servicios.Database;
import com.altarix.servicios.TcpClientTaxiService;
import com.selteria.clases.PkgMessage;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ServicioActivity extends AppCompatActivity {

    /**
     * Values held in fase_actual, where 0 means nothing has been requested yet. On an "INT" tick,
     * phases 1 and 2 look for driver data and completion, phase 4 looks only for completion, and
     * FASE_TIMEOUT and 0 only reload chats.
     */
    private static final int FASE_SOLICITANDO_SERVICIO = 1;
    private static final int FASE_LLEGO_NUM_SERVICIO = 2;
    private static final int FASE_TIMEOUT = 3;
    private static final int FASE_EN_SERVICIO = 4;

    /**
     * Request code for CalificarActivity. onActivityResult matches it to release the service and
     * close this screen.
     */
    public static final int CALIFICAR_SERVICIO= 5;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. onUpdateService sends only
     * while it is non-null, and the packet is stored either way.
     */
    private Messenger mService = null;

    // Flag indicating whether we have called bind on the service
    private boolean mIsBound = false;

    private ListView listView;
    private EditText chatText;
    /**
     * Holds the chat bubbles. ValidaSiHayNuevosChats uses its emptiness to choose between loading
     * every row of the service or only the unread ones.
     */
    private ChatArrayAdapter chatArrayAdapter;

    /**
     * Pickup position and address copied from the intent extras and sent in the request packet.
     * They stay 0 or null when the intent has no extras.
     */
    private double latitud;
    private double longitud;
    private String calle;
    private String colonia;
    private String numero;
    private String destino;

    /**
     * Created by altaTaxistaUbicacion once the map is ready. Because it is non-null only then, it
     * also decides whether "K" position packets are applied.
     */
    private Marker taxi_posicion = null;
    private GoogleMap nMap = null;
    /** The driver's position that arrived before the map; onMapReady places its marker. */
    private LatLng taxi_pendiente = null;
    /**
     * idservicio stays 0 until the "E" reply with success "P" or a restored state sets it. The
     * local queries use it to pick either that one service or the lowest pending one.
     */
    private int idtaxista = 0;
    private int idcliente = 0;
    private int idservicio = 0;

    /**
     * Body of the latest position packet, read later by the runnable that ProcesaPosicion posts.
     */
    private String valores = "";

    /**
     * Driver phone number dialed by Llamar. When it is empty, the call icon is hidden.
     */
    private String celular = "";

    /**
     * 0 while waiting, 1 once a driver's data is shown, and -1 after the no-driver screen.
     * TimeOutParaServicio acts only on 0, so an assigned driver blocks it, and a second timeout
     * changes nothing.
     */
    private int Cancelado = 0;

    /**
     * Written from the timer thread and the main thread, and saved and restored with the instance
     * state.
     */
    private int fase_actual = 0;

    /** Runs the request's two timers; onDestroy cancels them, so a destroyed screen sends nothing. */
    private final Timer temporizador = new Timer();

    /**
     * Given as replyTo when registering and unregistering, so the service's packets arrive in
     * IncomingHandler on the thread that built this activity.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pnl_servicio);
        TypefaceHelper.typeface(this);
        // Removes any notification posted with id 0 when the screen opens.
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(0);
        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_view);

        if (mapFragment != null) {
            // The map arrives asynchronously and nMap stays null until then. Driver data shown
            // before this callback keeps its position in taxi_pendiente, placed here.
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap nnMap) {
                    nMap = nnMap;
                    if (taxi_pendiente != null)
                        altaTaxistaUbicacion(taxi_pendiente.latitude, taxi_pendiente.longitude);
                }
            });
        }
        // Without extras the address fields stay null and the coordinates stay 0.0, and the
        // request is still sent with those values.
        Bundle b=getIntent().getExtras();

        if(b!=null)
        {
            calle = b.getString("calle");
            colonia = b.getString("colonia");
            numero = b.getString("numero");
            destino = b.getString("destino");
            latitud = b.getDouble("latitud");
            longitud = b.getDouble("longitud");
        }

        // The spinner runs while the request is pending, and only TimeOutParaServicio stops it and
        // hides it.
        final RotateLoading rotateloading = (RotateLoading) findViewById(R.id.rotateloading);
        rotateloading.start();

        // The screen starts on the requesting panel, and the map appears only once driver data
        // arrives, from an "F" packet or the local table.
        findViewById(R.id.map_view).setVisibility(View.GONE);
        findViewById(R.id.pnlSolicitando).setVisibility(View.VISIBLE);

        findViewById(R.id.btnEnviar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                sendChatMessage();
            }
        });

        findViewById(R.id.btnCancelServicio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                CancelarElServicio();
            }
        });

        findViewById(R.id.btnEntendido).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                CierraActivity();
            }
        });

        // Switches from the map view to the chat view. btnChatToggle below undoes exactly these
        // visibility changes.
        findViewById(R.id.btnChatear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.map_view).setVisibility(View.GONE);
                findViewById(R.id.pnlEncabezado).setVisibility(View.GONE);
                findViewById(R.id.btnCancelServicio).setVisibility(View.GONE);
                findViewById(R.id.btnChatear).setVisibility(View.GONE);
                findViewById(R.id.pnlChatToggle).setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.btnChatToggle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.pnlChatToggle).setVisibility(View.GONE);
                findViewById(R.id.pnlEncabezado).setVisibility(View.VISIBLE);
                findViewById(R.id.btnChatear).setVisibility(View.VISIBLE);
                findViewById(R.id.btnCancelServicio).setVisibility(View.VISIBLE);
                findViewById(R.id.map_view).setVisibility(View.VISIBLE);
            }
        });

        ((ImageView) findViewById(R.id.imgLlamar)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Llamar();
            }
        });

        chatText = (EditText) findViewById(R.id.edtSMS);
        // Enter sends on key down only, and the event is always consumed because sendChatMessage
        // returns true even for empty text.
        chatText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    return sendChatMessage();
                }
                return false;
            }
        });

        listView = (ListView) findViewById(R.id.listView1);
        // The adapter is built with the application context rather than this activity.
        chatArrayAdapter = new ChatArrayAdapter(getApplicationContext(), R.layout.activity_chat_singlemessage);
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setAdapter(chatArrayAdapter);

        //to scroll the list view to bottom on data change
        chatArrayAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                listView.setSelection(chatArrayAdapter.getCount() - 1);
            }
        });
        // The client id comes from the Registry preferences, default 0, and is used as the sender
        // in every outgoing packet.
        Registry registro = new Registry(this);
        registro.OpenToRead();
        idcliente = registro.getReader().getInt("idcliente", 0);
        // Binds before the timers fire. If the bind has not finished by then, onUpdateService
        // still stores the packet, and the service is asked on connect (MSG_GET_PACKAGE) to check unsent
        // packets.
        ArrancaTcpService();

        // A los 3 segundos solicitamos el servicio, salvo si la pantalla recreada ya lo habia pedido
        temporizador.schedule(new TimerTask() {
            @Override
            public void run() {
                if (fase_actual != 0)
                    return;
                // RegistraServicio runs here on the timer's background thread, and it only builds
                // JSON and stores or sends the packet, without touching any view.
                fase_actual = FASE_SOLICITANDO_SERVICIO;
                RegistraServicio();
            }
        }, 3000L);

        // Al minuto, si nadie tomo el servicio, se marca como tiempo agotado
        temporizador.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimeOutParaServicio posts its work to the UI thread, which lets this
                // timer-thread call change views.
                TimeOutParaServicio();
            }
        }, 60000L);
    }

    /**
     * The call starts only when CALL_PHONE is already granted. Otherwise nothing happens and no
     * permission is requested.
     */
    private void Llamar()
    {
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)== PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)== PackageManager.PERMISSION_GRANTED)
        {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + celular));
            startActivity(intent);
        }
    }

    /**
     * Coloca en la pantalla que no alcanzaron taxistas disponibles
     */
    private void TimeOutParaServicio() {
        // The check runs on the main thread, where a driver is also assigned, so the two cannot
        // interleave.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Cancelado == 0) {
                    fase_actual = FASE_TIMEOUT;
                    // Setting Cancelado to -1 makes the 60 s timer a no-op when an earlier "E"
                    // failure or an "AA"/"Q" packet already showed this screen.
                    Cancelado = -1;

                    ((RotateLoading) findViewById(R.id.rotateloading)).stop();
                    ((RotateLoading) findViewById(R.id.rotateloading)).setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imgIcono)).setImageResource(R.drawable.no_taxi);
                    ((TextView) findViewById(R.id.txtTitulo)).setText(getString(R.string.lbl_intente_despues));
                    ((TextView) findViewById(R.id.txtDescripcion)).setText(getString(R.string.lbl_sin_taxistas));
                    // btnEntendido leads to CierraActivity, which stops the service and returns
                    // RESULT_OK.
                    findViewById(R.id.btnEntendido).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Shows the three reasons. A tap on an item cancels at once, and the negative button only
     * closes the dialog.
     */
    private void CancelarElServicio() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        CharSequence[] items = {"Ya no necesito el taxi", "El taxi tardó demasiado", "Otro"};
        // The listener fires on each tap, not on a confirm button. Tapping the preselected first
        // item (which = 0) therefore also cancels, sending razon 0, while the other items send 1
        // and 2.
        adb.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                MotivoDeCancelacion(which);
            }
        });

        adb.setNegativeButton("Cancelar", null);
        adb.setTitle("Motivo de cancelación");
        adb.show();
    }

    private void MotivoDeCancelacion(int which)
    {
        try {
            // Cancelamos en la base de datos
            Database db = new Database(this);
            SQLiteDatabase db_r = db.getWritableDatabase();
            db_r.execSQL("update services set estatus = 'C' where idservicio = " + idservicio);
            db_r.close();
            db.close();


            //Cancelamos al taxista
            JSONObject json = new JSONObject();
            json.put("idservicio", idservicio);
            json.put("idtaxista", idtaxista);
            json.put("estado", "G");
            json.put("razon", which);
            // The moment is sent in epoch milliseconds.
            json.put("momento", Calendar.getInstance().getTimeInMillis());

            // Estado "I" with estado "G" in the body is the cancellation notice to the driver.
            PkgMessage pkg = new PkgMessage(idcliente, "C", 0, "S", "I", json.toString());
            // The notice is stored in paquetes and sent if bound, and then the screen closes
            // without waiting for any reply.
            onUpdateService(pkg.toJSON(), TcpClientTaxiService.MSG_PACKAGE);
            CierraActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private boolean sendChatMessage() {
        String msg = chatText.getText().toString();

        if (!msg.isEmpty()) {
            // false marks the client's own line, matching ValidaSiHayNuevosChats, where only rows
            // with USUARIO 'T' get true.
            chatArrayAdapter.add(new ChatMessage(false, msg, getHoraDeMomento(System.currentTimeMillis())));

            // The row is stored already read ('S'), so a later reload that filters on LEIDO = 'N'
            // does not add this bubble a second time.
            InsertaChat(msg);

            chatText.setText("");

            // Creamos el mensaje que enviaremos al taxista
            JSONObject pkgInfo = new JSONObject();
            try {
                pkgInfo.put("idcliente", idcliente);
                pkgInfo.put("idservicio", idservicio);
                pkgInfo.put("idtaxista", idtaxista);
                pkgInfo.put("mensaje", msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Creamos el paquete que se le enviara al servidor
            PkgMessage msg_sender = new PkgMessage(idcliente, "C", 0, "S", "H", pkgInfo.toString());

            // Ponermos el mensaje en la cola para el envio
            onUpdateService(msg_sender.toJSON(), TcpClientTaxiService.MSG_PACKAGE);
        }
        return true;
    }

    /**
     * Stores one row for the current idservicio with usuario 'C'. The values are bound as
     * arguments, so the message text is stored as typed.
     */
    private void InsertaChat(String msg) {
        Database db = new Database(this);
        SQLiteDatabase db_w = db.getWritableDatabase();
        db_w.execSQL("insert into chat (idservicio,message,momento,leido,usuario) values (?,?,?,'S','C')",
                new Object[]{idservicio, msg, System.currentTimeMillis()});
        db_w.close();
        db.close();
    }

    @Override
    public void onBackPressed() {
        // Back moves the whole task to the background instead of finishing, so the timers and the
        // request stay alive.
        moveTaskToBack(true);
    }

    private void RegistraServicio() {
        JSONObject credenciales = new JSONObject();

        Registry registro = new Registry(this);
        registro.OpenToRead();
        SharedPreferences reader = registro.getReader();

        // This local shadows the field and is reread from the preferences, so the request uses the
        // stored id at send time.
        int idcliente = reader.getInt("idcliente", 0);

        try {
            credenciales.put("idcliente", idcliente);
            credenciales.put("imei", reader.getString("imei", ""));
            credenciales.put("celular", reader.getString("celular", ""));
            // The three name parts are joined with single spaces. For example, "A", "B" and an
            // empty third part give "A B " with a trailing space.
            credenciales.put("nombre", reader.getString("nombre", "") + " " +
                    reader.getString("ape_paterno", "") + " " +
                    reader.getString("ape_materno", ""));
            credenciales.put("latitud", latitud);
            credenciales.put("longitud", longitud);
            credenciales.put("colonia", colonia);
            // The street and number are joined with " #". For example, "X" and "12" give "X #12".
            credenciales.put("direccion", calle + " #" + numero);
            credenciales.put("destino", destino);

            // Estado "E" marks the request. The reply comes back with the same estado and carries
            // idservicio on success "P".
            PkgMessage pkg = new PkgMessage(idcliente, "C", 0, "S", "E", credenciales.toString());

            Log.d("Taxi Client", "Se solicita un nuevo servicio: " + pkg.toJSON());

            onUpdateService(pkg.toJSON(), TcpClientTaxiService.MSG_PACKAGE);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The packet is stored before it is sent. A row exists even when the service is not bound, so
     * it can go out later. An empty pkg, used for MSG_LIBERA_SERVICIO, is not stored.
     */
    private void onUpdateService(String pkg, int tipo_msg) {
        Message msg = new Message();

        msg.what = tipo_msg;

        Bundle bundle = new Bundle();
        bundle.putString("package", pkg);

        msg.setData(bundle);

        try {
            // The row is inserted before the send, so a RemoteException from the send still leaves
            // the packet stored.
            InsertaPaquete(pkg);
            if (mService != null) {
                mService.send(msg);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    private void InsertaPaquete(String msg) {
        // Each call opens and closes its own Database helper, and the JSON text is bound as an
        // argument.
        if (!msg.isEmpty()) {
            Database db = new Database(this);
            SQLiteDatabase db_w = db.getWritableDatabase();
            db_w.execSQL("insert into paquetes (PAQUETE) values (?)", new Object[]{msg});
            db_w.close();
            db.close();
        }
    }

    /**
     * Handles the body of an "F" packet, and only success "P" acts. A missing key throws
     * JSONException partway through, leaving the views that were already set as they are.
     */
    private void InformacionDeServicio(String valor) {
        try {
            JSONObject obj = new JSONObject(valor);
            if (obj.getString("success").equalsIgnoreCase("P")) {
                // Cancelado is set to 1 first, so the 60 s timeout posted after this leaves the
                // driver screen alone.
                Cancelado = 1;
                fase_actual = FASE_EN_SERVICIO;
                idtaxista = obj.getInt("idtaxista");

                ((TextView) findViewById(R.id.txtTaxista)).setText(obj.getString("taxista"));
                ((TextView) findViewById(R.id.txtAuto)).setText(obj.getString("auto"));

                celular = obj.getString("taxi_number");

                if(!celular.isEmpty())
                {
                    ((TextView) findViewById(R.id.txtCelular)).setText(celular);
                }
                else
                {
                    findViewById(R.id.imgLlamar).setVisibility(View.GONE);
                }

                // When the map is not ready yet, the position is kept in taxi_pendiente and placed
                // by onMapReady.
                altaTaxistaUbicacion(obj.getDouble("latitud"), obj.getDouble("longitud"));

                // Emptying the adapter makes the next ValidaSiHayNuevosChats load every chat row
                // of the service instead of only unread ones.
                chatArrayAdapter.clear();
                chatArrayAdapter.notifyDataSetChanged();

                if(!obj.getString("imagen").isEmpty())
                {
                    // The photo URL is the base string resource followed by the file name from the
                    // packet.
                    String url = getString(R.string.url_img_taxistas) + obj.getString("imagen");

                    CircleImageView imagen2 = (CircleImageView) findViewById(R.id.profile_image);

                    // Turns on Picasso's colored corner markers, which show where each image was
                    // loaded from.
                    Picasso.with(getApplicationContext()).setIndicatorsEnabled(true);
                    Picasso.with(getApplicationContext()).load(url).into(imagen2);
                }

                findViewById(R.id.pnlSolicitando).setVisibility(View.GONE);
                findViewById(R.id.map_view).setVisibility(View.VISIBLE);
                findViewById(R.id.pnlEncabezado).setVisibility(View.VISIBLE);
                findViewById(R.id.btnCancelServicio).setVisibility(View.VISIBLE);
                findViewById(R.id.btnChatear).setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

// Para mostrar la posicion del taxista
    private void altaTaxistaUbicacion(double latitud, double longitud) {
        LatLng posi = new LatLng(latitud, longitud);
        // nMap is null until onMapReady, which places the position kept here. GPS updates ("K")
        // are ignored until taxi_posicion is set here.
        if (nMap == null) {
            taxi_pendiente = posi;
            return;
        }
        // Each call with a ready map adds a marker and centers the camera on it at zoom 16.
        taxi_posicion = nMap.addMarker(new MarkerOptions().position(posi).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_taxi)));
        nMap.moveCamera(CameraUpdateFactory.newLatLngZoom(posi, 16.0F));
    }

    private void CierraActivity()
    {
        // The unbind comes before stopService because a bound service keeps running. With no
        // bindings left, stopService can end it.
        doUnbindService();
        stopService(new Intent(this, TcpClientTaxiService.class));
        Intent intent = getIntent();
        // The caller receives RESULT_OK with the intent this screen was started with.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, before the 3 s timer fires, so a nonzero restored phase stops the
        // request from being sent again.
        fase_actual = savedInstanceState.getInt("fase_actual");
        idservicio = savedInstanceState.getInt("idservicio");
        Cancelado = savedInstanceState.getInt("Cancelado");
        if(savedInstanceState.getBoolean("EstabaChateando"))
        {
            findViewById(R.id.map_view).setVisibility(View.GONE);
            findViewById(R.id.pnlEncabezado).setVisibility(View.GONE);
            findViewById(R.id.pnlChatToggle).setVisibility(View.VISIBLE);
        }
        // The adapter is new and empty here, so every chat row of the restored idservicio is
        // loaded. Any rows found also switch to the chat panel.
        ValidaSiHayNuevosChats();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("fase_actual", fase_actual);
        outState.putInt("idservicio", idservicio);
        outState.putInt("Cancelado", Cancelado);
        // The chat view counts as open whenever pnlChatToggle is not GONE.
        outState.putBoolean("EstabaChateando", findViewById(R.id.pnlChatToggle).getVisibility() != View.GONE);
    }
/********************************************************************************
 *              Eventos del servicio TCP/IP                                    *

 ********************************************************************************/

    @SuppressLint("HandlerLeak")
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // MSG_PACKAGE carries a packet in the "package" extra. Every other type goes to the default
            // Handler.
            switch (msg.what) {
                case TcpClientTaxiService.MSG_PACKAGE:
                    // Runs on the thread that built the handler, so onNewPackageReceiver may touch
                    // views directly.
                    onNewPackageReceiver(msg.getData());
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }


        /**
         * Two separate if chains inspect estado: the first handles "E" and "AA", the second "F",
         * "K", "H", "I" and "INT". A packet matches at most one branch in each chain.
         */
        private void onNewPackageReceiver(Bundle bundle) {
            String msg = bundle.getString("package");
            PkgMessage pkg = new PkgMessage(msg);

            Log.d("Taxi Client", "Se recibe un nuevo paquete: " + msg);

            if (pkg.getEstado().equalsIgnoreCase("E")) {
                Log("Paquete SOLICITUD_SERVICIO");

                try {
                    JSONObject credenciales = new JSONObject(pkg.getValor());
                    // Success "P" stores the server's service id and moves to phase 2. Any other
                    // value shows the no-driver screen.
                    if (credenciales.getString("success").equalsIgnoreCase("P")) {
                        idservicio = credenciales.getInt("idservicio");
                        fase_actual = FASE_LLEGO_NUM_SERVICIO;
                    } else
                        TimeOutParaServicio();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (pkg.getEstado().equalsIgnoreCase("AA")) {
                // Only the value "Q" ends the wait, and other "AA" values are ignored.
                if (pkg.getValor().equalsIgnoreCase("Q")) {
                    Log("Paquete RESULTADO_DE_RESERVA");
                    TimeOutParaServicio();
                }
            }

            // VERIFICAMOS SI SE LLENO LA INFORMACION DEL SERVICIO
            if (pkg.getEstado().equalsIgnoreCase("F")) {
                Log("Paquete CONFIRMA_SERVICIO");
                InformacionDeServicio(pkg.getValor());
            } else if (pkg.getEstado().equalsIgnoreCase("K")) {
                // Position packets are dropped until the driver's marker exists.
                if (taxi_posicion != null) {
                    Log("Paquete PKG_GPS");
                    ProcesaPosicion(pkg.getValor());
                }
            } else if (pkg.getEstado().equalsIgnoreCase("H")) {
                Log("Paquete CHAT_MESSAGE");
                try {
                    JSONObject json = new JSONObject(pkg.getValor());
                    String msg_chat = json.getString("mensaje");
                    // NuevoChat reloads the chat rows from the local table and plays the
                    // notification sound.
                    NuevoChat(msg_chat);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (pkg.getEstado().equalsIgnoreCase("I")) {
                Log("Paquete SERVICE_EXPRESS");
                ValidaSiSeConcluyo();
            } else if (pkg.getEstado().equalsIgnoreCase("INT")) {
                Log("Paquete INTERNAL_DIALOG");
                Log("fase_actual = " + fase_actual);

                // Every tick reloads the chats, so rows written to the table by other code show up
                // here.
                ValidaSiHayNuevosChats();

                switch (fase_actual) {
                    case FASE_SOLICITANDO_SERVICIO:
                    case FASE_LLEGO_NUM_SERVICIO:
                        // For phases 1 and 2, the driver panel is filled once a matching 'N' or
                        // 'A' row exists, and then the service is checked for completion.
                        if (YaLlegoElServicio()) {
                            CargaInformacionDelServicio();
                            ValidaSiHayNuevosChats();
                        }
                        ValidaSiSeConcluyo();
                        break;
                    case FASE_EN_SERVICIO:
                        ValidaSiSeConcluyo();
                        break;
                }
            }
        }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        super.onActivityResult(requestCode,resultCode,data);
        switch (requestCode)
        {
            case CALIFICAR_SERVICIO:
                // The packet is empty, so onUpdateService skips storing it.
                onUpdateService("", TcpClientTaxiService.MSG_LIBERA_SERVICIO);
                CierraActivity();
                break;
        }
    }
    // Validamos si la base de datos deja de tener el servicio en curso
    // es por que el taxista cerro el servicio de alguna manera y se
    // debe de cerrar esta ventana
    private void ValidaSiSeConcluyo() {


        // Reads the local status of idservicio. 'E' closes the screen, 'T' opens the rating
        // screen, and any other status or no row does nothing. With idservicio 0 the query looks
        // for id 0.
        Database db = null;
        SQLiteDatabase db_r = null;

        try {
            db = new Database(this);
            db_r = db.getReadableDatabase();

            Cursor c = db_r.rawQuery("select ESTATUS from services where IDSERVICIO = " + idservicio, null);

            if (c.moveToFirst()) {

                if (c.getString(c.getColumnIndex("ESTATUS")).contentEquals("E"))
                    CierraActivity();
                else if(c.getString(c.getColumnIndex("ESTATUS")).contentEquals("T"))
                {
                    Intent i = new Intent(this,CalificarActivity.class);
                    Bundle b = new Bundle();
                    b.putInt("idservicio", idservicio);
                    b.putInt("idcliente", idcliente);
                    i.putExtras(b);
                    // The result comes back to onActivityResult under CALIFICAR_SERVICIO.
                    startActivityForResult(i,CALIFICAR_SERVICIO);
                }
            }
             c.close();
        } catch (Exception e) {
             e.printStackTrace();
        } finally {
             // The helpers are closed in finally, and any exception is only printed, so the caller
             // goes on.
             if (db_r != null) db_r.close();
             if (db != null) db.close();
        }
    }

    private boolean YaLlegoElServicio()
    {
        boolean resp = false;

        Database db = null;
        SQLiteDatabase db_r = null;

        try {
            db = new Database(this);
            db_r = db.getReadableDatabase();

            // With idservicio 0 the query takes the lowest pending id (for example "... in
            // ('N','A') ORDER BY IDSERVICIO LIMIT 1"). With 57 it becomes "... AND IDSERVICIO =
            // 57".
            String query = "select IDSERVICIO from services where ESTATUS in ('N','A') " + (idservicio > 0 ? " AND IDSERVICIO = " + idservicio : " ORDER BY IDSERVICIO LIMIT 1");
            Log("YaLlegoElServicio: " + query);

            Cursor c = db_r.rawQuery(query, null);

            if (c.moveToFirst()) {
                // Any matching row is enough, and a database error leaves the result false.
                resp = true;
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db_r != null) db_r.close();
            if (db != null) db.close();
        }

        Log("YaLlegoElServicio: " + resp);
        return resp;
    }

    private void CargaInformacionDelServicio() {
        Database db = null;
        SQLiteDatabase db_r = null;
        SQLiteDatabase db_w = null;
        try {
            db = new Database(this);
            db_r = db.getReadableDatabase();
            db_w = db.getWritableDatabase();

            // Only 'N' rows match here. When YaLlegoElServicio found an 'A' row, the cursor is
            // empty and the views stay as they are.
            Cursor c = db_r.rawQuery("select IDSERVICIO, IDTAXISTA, TAXISTA,AUTO,PLACAS,CELULAR,LON_TAXI,LAT_TAXI,FOTO_TAXISTA from services where ESTATUS = 'N' " + (idservicio > 0 ? "and IDSERVICIO = " + idservicio : "ORDER BY IDSERVICIO LIMIT 1"), null);

            if (c.moveToFirst()) {
                // Unlike the "F" path, this path also shows the plates, taken from PLACAS.
                fase_actual = FASE_EN_SERVICIO;
                Cancelado = 1;
                idservicio = c.getInt(c.getColumnIndex("IDSERVICIO"));
                idtaxista = c.getInt(c.getColumnIndex("IDTAXISTA"));

                ((TextView) findViewById(R.id.txtTaxista)).setText(c.getString(c.getColumnIndex("TAXISTA")));
                ((TextView) findViewById(R.id.txtAuto)).setText(c.getString(c.getColumnIndex("AUTO")));
                ((TextView) findViewById(R.id.txtPlacas)).setText(c.getString(c.getColumnIndex("PLACAS")));
                celular = c.getString(c.getColumnIndex("CELULAR"));

                if(!celular.isEmpty())
                {
                    ((TextView) findViewById(R.id.txtCelular)).setText(celular);
                }
                else
                {
                    findViewById(R.id.imgLlamar).setVisibility(View.GONE);
                }

                // Coordinates come from LAT_TAXI and LON_TAXI, in that order, for latitude and
                // longitude.
                altaTaxistaUbicacion(c.getDouble(c.getColumnIndex("LAT_TAXI")), c.getDouble(c.getColumnIndex("LON_TAXI")));

                chatArrayAdapter.clear();
                chatArrayAdapter.notifyDataSetChanged();

                if(!c.getString(c.getColumnIndex("FOTO_TAXISTA")).isEmpty()) {
                    String url = getString(R.string.url_img_taxistas) + c.getString(c.getColumnIndex("FOTO_TAXISTA"));

                    CircleImageView imagen2 = (CircleImageView) findViewById(R.id.profile_image);

                    Picasso.with(getApplicationContext()).setIndicatorsEnabled(true);
                    Picasso.with(getApplicationContext()).load(url).into(imagen2);
                }
                findViewById(R.id.pnlSolicitando).setVisibility(View.GONE);
                findViewById(R.id.map_view).setVisibility(View.VISIBLE);
                findViewById(R.id.pnlEncabezado).setVisibility(View.VISIBLE);
                findViewById(R.id.btnChatear).setVisibility(View.VISIBLE);
                findViewById(R.id.btnCancelServicio).setVisibility(View.VISIBLE);
            }
            c.close();

            // The update to 'A' runs whether or not a row was read. After it, this query no longer
            // finds the service, so the driver panel is filled once. There is no catch, so errors
            // reach the caller after finally closes the helpers.
            db_w.execSQL("update services set estatus = 'A' where idservicio = " + idservicio);
        } finally {
            if (db_r != null) db_r.close();
            if (db_w != null) db_w.close();
            if (db != null) db.close();
        }
    }

    /**
     * Same read as CargaInformacionDelServicio, but it reports whether an 'N' row was found and
     * marks it 'A' only in that case. It does not hide the call icon for an empty number.
     */
    private boolean LlegoLaInformacionDelServicio()
    {
        boolean resp = false;

        Database db = null;
        SQLiteDatabase db_r = null;
        SQLiteDatabase db_w = null;

        try {
            db = new Database(this);
            db_r = db.getReadableDatabase();
            db_w = db.getWritableDatabase();

            Cursor c = db_r.rawQuery("select IDSERVICIO, IDTAXISTA, TAXISTA,AUTO,PLACAS,CELULAR,LON_TAXI,LAT_TAXI,FOTO_TAXISTA from services where ESTATUS = 'N' " + (idservicio > 0 ? "and IDSERVICIO = " + idservicio : "ORDER BY IDSERVICIO LIMIT 1"), null);

            if (c.moveToFirst()) {
                fase_actual = FASE_EN_SERVICIO;
                Cancelado = 1;
                idservicio = c.getInt(c.getColumnIndex("IDSERVICIO"));
                idtaxista = c.getInt(c.getColumnIndex("IDTAXISTA"));

                ((TextView) findViewById(R.id.txtTaxista)).setText(c.getString(c.getColumnIndex("TAXISTA")));
                ((TextView) findViewById(R.id.txtAuto)).setText(c.getString(c.getColumnIndex("AUTO")));
                ((TextView) findViewById(R.id.txtPlacas)).setText(c.getString(c.getColumnIndex("PLACAS")));
                celular = c.getString(c.getColumnIndex("CELULAR"));

                altaTaxistaUbicacion(c.getDouble(c.getColumnIndex("LAT_TAXI")), c.getDouble(c.getColumnIndex("LON_TAXI")));

                chatArrayAdapter.clear();
                chatArrayAdapter.notifyDataSetChanged();

                if(!c.getString(c.getColumnIndex("FOTO_TAXISTA")).isEmpty()) {
                    String url = getString(R.string.url_img_taxistas) + c.getString(c.getColumnIndex("FOTO_TAXISTA"));

                    CircleImageView imagen2 = (CircleImageView) findViewById(R.id.profile_image);

                    Picasso.with(getApplicationContext()).setIndicatorsEnabled(true);
                    Picasso.with(getApplicationContext()).load(url).into(imagen2);
                }
                findViewById(R.id.pnlSolicitando).setVisibility(View.GONE);
                findViewById(R.id.map_view).setVisibility(View.VISIBLE);
                findViewById(R.id.pnlEncabezado).setVisibility(View.VISIBLE);
                findViewById(R.id.btnCancelServicio).setVisibility(View.VISIBLE);
                findViewById(R.id.btnChatear).setVisibility(View.VISIBLE);

                db_w.execSQL("update services set estatus = 'A' where idservicio = " + idservicio);
                resp = true;
            }
            c.close();
        } finally {
            if (db_r != null) db_r.close();
            if (db_w != null) db_w.close();
            if (db != null) db.close();
        }

        Log("HayServicioNuevo: " + resp);

        return resp;
    }

    private void ValidaSiHayNuevoServicio() {
        // When no new driver data arrived and HayAlgunoEnCurso is false, the screen closes.
        // Otherwise the chats are reloaded.
        if (!LlegoLaInformacionDelServicio()) {
            // Si no llego informacion y no hay servicio en curso
            if (!HayAlgunoEnCurso()) {
                CierraActivity();
            }
        } else
            ValidaSiHayNuevosChats();
    }

    private boolean HayAlgunoEnCurso() {
        boolean resp = false;

        Database db = null;
        SQLiteDatabase db_r = null;

        // With no service id yet, the service counts as in progress, so ValidaSiHayNuevoServicio
        // never closes before an id is known.
        if (idservicio == 0) {
            resp = true;
        } else {
            try {
                db = new Database(this);
                db_r = db.getReadableDatabase();

                // Only status 'P' counts as in progress for the current id.
                Cursor c = db_r.rawQuery("select IDSERVICIO from services where ESTATUS = 'P' and IDSERVICIO = " + idservicio, null);

                if (c.moveToFirst()) {
                    //  Hay al menos un servicio en curso
                    resp = true;
                }
                c.close();
            } finally {
                if (db_r != null) db_r.close();
                if (db != null) db.close();
            }

            Log("HayAlgunoEnCurso: " + resp);
        }

        return resp;
    }

    public void Log(String data) {
        Log.d("Taxi Driver Client", data);
    }

    private String getHoraDeMomento(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        // Gives a 12-hour time with an AM/PM marker in the default locale. For example, 15:05
        // becomes "03:05 PM" in English.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
        return sdf.format(cal.getTime());
    }

    private void ValidaSiHayNuevosChats() {
        Database db = null;
        SQLiteDatabase db_r = null;
        SQLiteDatabase db_w = null;
        boolean Habian = false;
        String filtro = "";

        try {
            Log("Cargamos los chats existentes ...");

            db = new Database(this);
            db_r = db.getReadableDatabase();
            db_w = db.getWritableDatabase();
            // With an empty adapter every row of the service is loaded. Otherwise only unread rows
            // are added, so bubbles already shown are not repeated.
            if (!chatArrayAdapter.isEmpty())
                filtro = " and LEIDO = 'N'";

            Cursor c = db_r.rawQuery("select MESSAGE, USUARIO, MOMENTO from chat WHERE IDSERVICIO = " + idservicio +
                    filtro + " ORDER BY MOMENTO", null);

            long ultimo = 0;
            if (c.moveToFirst()) {
                do {
                    ultimo = c.getLong(c.getColumnIndex("MOMENTO"));
                    // USUARIO 'T' marks the driver's side, and every other value is shown as the
                    // client's own line.
                    chatArrayAdapter.add(new ChatMessage(c.getString(c.getColumnIndex("USUARIO")).equalsIgnoreCase("T"),
                            c.getString(c.getColumnIndex("MESSAGE")),
                            getHoraDeMomento(c.getLong(c.getColumnIndex("MOMENTO")))));
                    Habian = true;
                } while (c.moveToNext());

                // The adapter is set on the list again after the batch, and then listeners are
                // notified.
                listView.setAdapter(chatArrayAdapter);
                chatArrayAdapter.notifyDataSetChanged();

                // Marks read only the rows up to the last one shown, so a row stored after the
                // query stays unread for the next load.
                db_w.execSQL("update chat set LEIDO = 'S' where IDSERVICIO = " + idservicio + " and MOMENTO <= ?", new Object[]{ultimo});
            }
            c.close();
        } finally {
            if (db_r != null) db_r.close();
            if (db_w != null) db_w.close();
            if (db != null) db.close();
        }

        // Any loaded row switches the screen to the chat view, which hides the map and the cancel
        // button.
        if (Habian) {
            findViewById(R.id.map_view).setVisibility(View.GONE);
            findViewById(R.id.pnlEncabezado).setVisibility(View.GONE);
            findViewById(R.id.btnChatear).setVisibility(View.GONE);
            findViewById(R.id.btnCancelServicio).setVisibility(View.GONE);
            findViewById(R.id.pnlChatToggle).setVisibility(View.VISIBLE);
        }
    }

    private void NuevoChat(String msg) {
        ValidaSiHayNuevosChats();
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(this, notification);
        // Plays the device's default notification sound once per incoming chat.
        r.play();
    }


    private void ProcesaPosicion(String v_valores) {
        // The body is kept in the field, and the posted runnable reads it when it runs, so it uses
        // whichever packet body was stored last.
        valores = v_valores;
        Log("Info del PKG: " + valores);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject pkgInfo = new JSONObject(valores);

                    if (!pkgInfo.isNull("latitud") && !pkgInfo.isNull("latitud")) {
                        // Moves the existing marker without moving the camera.
                        taxi_posicion.setPosition(new LatLng(pkgInfo.getDouble("latitud"), pkgInfo.getDouble("longitud")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // This is called when the connection with the service has been
            // established; we talk to the service through a Messenger.
            mService = new Messenger(service);

            try {
                //  Nos registramos con el servicio
                Message msg = Message.obtain(null, TcpClientTaxiService.MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mService.send(msg);

                //  Validamos los paquetes sin enviar
                msg = Message.obtain(null, TcpClientTaxiService.MSG_GET_PACKAGE);
                mService.send(msg);

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // mIsBound stays true here, so doUnbindService still calls unbindService afterwards.
            mService = null;
        }
    };

    void doUnbindService() {
        if (mIsBound) {
            // If we have received the service, and hence registered with
            // it, then now is the time to unregister.
            if (mService != null) {
                try {
                    // This unregisters the messenger before the unbind. A failure here is
                    // ignored, because the service is gone anyway.
                    Message msg = Message.obtain(null, TcpClientTaxiService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    // The unregister carries the same replyTo used at registration.
                    mService.send(msg);
                } catch (RemoteException e) {
                    // El servicio ya no esta disponible
                }
            }
            // Detach our existing connection.
            unbindService(mConnection);
            // Cleared so a second call, for example onStop after CierraActivity, does not unbind
            // again.
            mIsBound = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each return to the foreground binds and registers again, and onStop undoes the binding.
        ArrancaTcpService();
    }

    private void ArrancaTcpService() {
        Intent i = new Intent(this, TcpClientTaxiService.class);
        // Binding with BIND_AUTO_CREATE and also starting the service keeps it running after
        // onStop unbinds, until CierraActivity stops it.
        bindService(i, mConnection, Context.BIND_AUTO_CREATE);
        startService(new Intent(this, TcpClientTaxiService.class));
        // The flag is set without checking what bindService returned.
        mIsBound = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        doUnbindService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cancelled Timer cannot schedule again. A recreated screen builds a new activity with
        // its own Timer.
        temporizador.cancel();
    }
}
