/*
 * Keeps a TCP connection to a server and exchanges PkgMessage JSON lines over it. Each package is
 * stored in a local table until it is acknowledged, and the client reconnects after a drop while
 * keepAlive is set. run connects once, starting a SocketListener for input and a SocketSender for
 * output; both report back through the callback methods here. A Looper on the run thread then
 * drives registration, the resending of stored outgoing packages and delayed reconnect attempts.
 * Outgoing packages take their id from pkg_out and are deleted once written or acknowledged.
 * Incoming ones go into pkg_in, are passed to the ISocketPackage callback, are acknowledged, and
 * are removed by PaqueteEntregado.
 */
package com.selteria.clases;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.LongSparseArray;

import com.syrelio.database.TblPaquete;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class TcpSocketClient implements Runnable, ISocketListener, ISocketSender {
    Socket socket = null;
    SocketListener listener_socket = null;
    SocketSender sender_socket = null;
    String server_ip = "";
    int server_port = 0;
    /**
     * Guards against overlapping connection attempts: while it is true, IniciaConexion does
     * nothing. stopClient sets it to block new attempts.
     */
    boolean iniciando = false;
    /**
     * Once set by stopClient or cierraConexion, it ends the idle loop in run.
     */
    private boolean terminar = false;
    private String tipo_objeto = "";
    /**
     * When false, a disconnect closes the socket without scheduling a reconnect.
     */
    private boolean keepAlive = false;
    private int id_cliente = 0;
    TblPaquete pkg_in = null;
    TblPaquete pkg_out = null;
    /**
     * Set just before registration is sent. Until then sendMessage only stores packages, and
     * ProcesaPaquetesAlmacenados sends them later.
     */
    boolean Registrado = false;
    /**
     * In-memory copies of stored packages, keyed by table id, each holding the JSON with that id
     * filled in.
     */
    LongSparseArray<String> listPkgIn = new LongSparseArray<>();
    LongSparseArray<String> listPkgOut = new LongSparseArray<>();
    private SocketAddress server_address = null;
    /** The looper of this client's own thread, which runs it once; retries are posted to it. */
    private Looper lazo = null;
    /**
     * Keeps EntraAlLazo from starting a second, nested Looper.loop on the same thread.
     */
    private boolean enLazo = false;
    ISocketPackage newPackage;
    Context contexto;

    /**
     * Only stores settings and opens the two package tables; nothing connects until run executes
     * on a thread.
     */
    public TcpSocketClient(Context _contexto, String server, int port, String tipo_socket, int id_cliente, boolean keep, ISocketPackage pkg) {
        this.server_ip = server;
        this.server_port = port;
        this.newPackage = pkg;
        this.tipo_objeto = tipo_socket;
        this.keepAlive = keep;
        this.id_cliente = id_cliente;
        this.contexto = _contexto;
        this.pkg_in = new TblPaquete(this.contexto, "pkg_in");
        this.pkg_out = new TblPaquete(this.contexto, "pkg_out");
    }

    @Override
    public synchronized void onPaqueteEnviado(long id) {
        this.pkg_out.deletePaquete(id);
        this.listPkgOut.delete(id);
    }

    public void setKeepAlive(boolean state) {
        this.keepAlive = state;
    }

    @Override
    public void run() {
        // Clears the flags left by any earlier stop before connecting.
        this.iniciando = false;
        this.Registrado = false;
        this.terminar = false;
        this.server_address = new InetSocketAddress(this.server_ip, this.server_port);
        // When run starts on a thread without a Looper, IniciaConexion ends in Looper.loop and
        // returns only after cierraConexion quits it. The sleep loop then waits, in 10-second
        // steps, for terminar or an interrupt.
        IniciaConexion();
        while (!this.terminar && !Thread.interrupted()) {
            try {
                Thread.sleep(10000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPaqueteLeido(String leido) {
        Log("Paquete leido - " + leido);
        PkgMessage pkgLeido = new PkgMessage(leido);
        // An acknowledgement carries the id of the acknowledged package in Valor. That package is
        // dropped from pkg_out and nothing else happens. Valor must parse as a long.
        if (pkgLeido.getEstado().contentEquals(TaxiConstant.PKG_KNOWLEDGE)) {
            Log("Se recibe un KNOWLEDGE: " + pkgLeido.getValor());
            this.pkg_out.deletePaquete(Long.parseLong(pkgLeido.getValor()));
            return;
        }
        // Any other package is stored first, so the callback receives the copy with its local
        // table id. It is then acknowledged with the id the server sent, or 0 if there was none.
        String info = GuardaPkgIn(leido);
        this.newPackage.onNewPackageReceiver(info);
        PkgMessage pkg = new PkgMessage(this.id_cliente, this.tipo_objeto, 0, TaxiConstant.TIPO_SERVER, TaxiConstant.PKG_KNOWLEDGE, String.valueOf(pkgLeido.getId()));
        Log("Se manda un KNOWLEDGE: " + pkg.toJSON());
        // The acknowledgement goes through sendMessage, so it is itself stored in pkg_out and is
        // written only while Registrado is true.
        sendMessage(pkg.toJSON());
    }

    /**
     * Saves the raw JSON, then rewrites it with the returned table id so that id can later go to
     * PaqueteEntregado. Example: a package arriving with id 7 and saved under id 12 is passed on
     * with id 12.
     */
    private String GuardaPkgIn(String pkg) {
        long id = this.pkg_in.GuardaNuevoPaquete(pkg);
        PkgMessage pkg2 = new PkgMessage(pkg);
        pkg2.setId(id);
        this.listPkgIn.append(id, pkg2.toJSON());
        return pkg2.toJSON();
    }

    /**
     * Order matters here. The logout is queued and given two seconds to go out, and keepAlive is
     * cleared before stopClient closes the socket, so the resulting disconnect callbacks do not
     * reconnect. Quitting the looper lets run return.
     */
    public void cierraConexion() {
        EnviaPkgClose();
        this.keepAlive = false;
        stopClient();
        this.terminar = true;
        if (this.lazo != null)
            this.lazo.quit();
    }

    private void EnviaPkgClose() {
        Log("Se envia MSG para cerrar la sesion ...");
        // Bypasses sendMessage, so the logout is not stored in pkg_out and is sent even before
        // registration.
        PkgMessage pkg = new PkgMessage(this.id_cliente, this.tipo_objeto, 0, TaxiConstant.TIPO_SERVER, TaxiConstant.PKG_LOGOUT, TaxiConstant.ESTATUS_OK);
        try {
            if (this.sender_socket != null) {
                this.sender_socket.sendMessage(pkg);
                Thread.sleep(2000L);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always stores the package first. It is written now only when a sender exists and Registrado
     * is true; otherwise it waits for ProcesaPaquetesAlmacenados after the next registration. msg
     * must be PkgMessage JSON.
     */
    public void sendMessage(String msg) {
        try {
            String info = GuardaPkgOut(msg);
            if (this.sender_socket != null && this.Registrado) {
                this.sender_socket.sendMessage(new PkgMessage(info));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Setting iniciando first keeps IniciaConexion from opening a new connection during teardown.
     * Interrupting the sender ends its queue loop before the socket is closed.
     */
    public void stopClient() {
        this.iniciando = true;
        Log("Se detiene los listeners ...");
        try {
            if (!this.listener_socket.isInterrupted()) {
                this.listener_socket.interrupt();
            }
            if (!this.sender_socket.isInterrupted()) {
                this.sender_socket.interrupt();
            }
            this.socket.close();
            this.terminar = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void Log(String data) {
        Log.d("Taxi TCP Client", data);
    }

    /**
     * The first call on a thread without a Looper prepares one and stores it as lazo. Retries run
     * as messages on that looper, so they skip this step.
     */
    private void IniciaConexion() {
        boolean InicioBien = false;
        Log("Iniciando conexion ...");
        Log("iniciando = " + this.iniciando);
        if (!this.iniciando) {
            this.iniciando = true;
            if (Looper.myLooper() == null) {
                Looper.prepare();
                this.lazo = Looper.myLooper();
            }
            try {
                this.socket = new Socket();
                // The connect times out after 5 seconds; on failure, no threads start and ReStart
                // follows.
                this.socket.connect(this.server_address, 5000);
                // Both threads share the one socket and report to this object.
                this.listener_socket = new SocketListener(this.socket, this);
                this.listener_socket.start();
                this.sender_socket = new SocketSender(this.socket, this);
                this.sender_socket.start();
                Log("Se inicia la conexion con el servidor TCP con exito ...");
                InicioBien = true;
                // A Handler with no argument binds to the current thread's looper. The
                // registration and resend therefore run on that looper 200 ms later, once
                // EntraAlLazo has started the loop.
                Handler myH = new Handler();
                myH.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EnviaMensajeInicial();
                        ProcesaPaquetesAlmacenados();
                    }
                }, 200L);
                // On the first pass this call blocks here until the looper quits; on later passes
                // enLazo is already set, so it returns at once.
                EntraAlLazo();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A failed connect schedules another attempt two seconds later, whatever keepAlive is.
            // Attempts repeat until one succeeds.
            if (!InicioBien) {
                ReStart();
            }
            this.iniciando = false;
        }
    }

    private void EnviaPaqueteDummy() {
        Log("Se envia MSG dummy ...");
        PkgMessage pkg = new PkgMessage(this.id_cliente, this.tipo_objeto, 0, TaxiConstant.TIPO_SERVER, TaxiConstant.PKG_DUMMY, TaxiConstant.ESTATUS_OK);
        this.sender_socket.sendMessage(pkg);
    }

    /**
     * Resends every package still in listPkgOut, in ascending id order, without storing them
     * again. It runs after registration, so packages queued while offline go out. An entry that
     * throws is skipped.
     */
    private synchronized void ProcesaPaquetesAlmacenados() {
        for (int i = 0; i < this.listPkgOut.size(); i++) {
            try {
                this.sender_socket.sendMessage(new PkgMessage(this.listPkgOut.valueAt(i)));
                Log("Se envia pkg: " + this.listPkgOut.valueAt(i));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private String getImei() {
        // The device id becomes the registration value for clients that are not TIPO_TAXISTA.
        return ((TelephonyManager) this.contexto.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    }

    private void EnviaMensajeInicial() {
        // The registration state and value depend on whether tipo_objeto equals TIPO_TAXISTA: that
        // type sends "P", and any other sends the device id.
        PkgMessage pkgInicial = new PkgMessage(this.id_cliente, this.tipo_objeto, 0, TaxiConstant.TIPO_SERVER, TaxiConstant.TIPO_TAXISTA.equals(this.tipo_objeto) ? TaxiConstant.PKG_INIT_TAXISTA : TaxiConstant.PKG_INIT_CLIENTE, TaxiConstant.TIPO_TAXISTA.equals(this.tipo_objeto) ? "P" : getImei());
        Log("Se envia el PkgMessage de registro ...");
        // Set before sending, because sendMessage writes only when Registrado is true; otherwise
        // this first package would just be stored.
        this.Registrado = true;
        sendMessage(pkgInicial.toJSON());
    }

    /**
     * Posts a new connection attempt to lazo after two seconds. The flags are cleared inside the
     * posted task so that IniciaConexion's guard lets it through. If the loop is not running yet,
     * EntraAlLazo then blocks here running it.
     */
    private void ReStart() {
        Log("ReStart: Se inicia ...");
        Handler myHandler = new Handler(this.lazo);
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log("ReStart: lest do ...");
                iniciando = false;
                Registrado = false;
                IniciaConexion();
            }
        }, 2000L);
        EntraAlLazo();
        Log("ReStart: Se termina ...");
    }

    private void EntraAlLazo() {
        // Only the thread that created lazo loops on it, and only once; calls made from messages
        // already running on the loop return immediately.
        if (Looper.myLooper() == this.lazo && !this.enLazo) {
            this.enLazo = true;
            Looper.loop();
        }
    }

    /**
     * Takes the local id given by GuardaPkgIn once the app has handled an incoming package.
     */
    public void PaqueteEntregado(long id) {
        this.pkg_in.deletePaquete(id);
        this.listPkgIn.delete(id);
    }

    /**
     * Synchronized like onPaqueteEnviado and ProcesaPaquetesAlmacenados, because listPkgOut is
     * also changed from the sender thread.
     */
    private synchronized String GuardaPkgOut(String pkg) {
        long id = this.pkg_out.GuardaNuevoPaquete(pkg);
        PkgMessage pkg2 = new PkgMessage(pkg);
        pkg2.setId(id);
        this.listPkgOut.append(id, pkg2.toJSON());
        return pkg2.toJSON();
    }

    @Override
    public synchronized void onSocketListenerDisconnect() {
        Log("onSocketListenerDisconnect ...");
        CierraYReconecta();
    }

    @Override
    public synchronized void onSocketSenderDisconnect() {
        Log("onSocketSenderDisconnect ...");
        CierraYReconecta();
    }

    /** A drop on either side ends the sender and closes the socket; only the call that closes it reconnects. */
    private void CierraYReconecta() {
        if (!this.sender_socket.isInterrupted()) {
            this.sender_socket.interrupt();
        }
        // Read before closing: the first caller sees false and may reconnect, while later ones see
        // true and do not, so one drop yields at most one ReStart.
        boolean yaCerrado = this.socket.isClosed();
        try {
            this.socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log("sender_socket.isInterrupted() = " + this.sender_socket.isInterrupted());
        Log("listener_socket.isInterrupted() = " + this.listener_socket.isInterrupted());
        if (this.keepAlive && !yaCerrado) {
            Log("onSocketListenerDisconnect - Se intenta restablecer la conexion con el servidor ...");
            ReStart();
        }
    }
}
