/*
 * Exercises the client's link to the ServidorTaxi test server over real local sockets, on three
 * levels: the bound TcpClientTaxiService, a bare TcpSocketClient, and the SocketListener and
 * SocketSender threads beneath it. Outgoing packets are kept in the pkg_out table, so most tests
 * count its rows through pkgOut and check what reached the server through recibio or its recibidos
 * list. The servidor field is shared with BaseTest and is swapped by reiniciaServidor to drop
 * every open link at once, which is how the reconnection cases are forced. One test checks only
 * DatabaseManager, whose open and close calls are counted.
 */
package com.altarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;

import com.altarix.servicios.Database;
import com.altarix.servicios.TcpClientTaxiService;
import com.selteria.clases.ISocketListener;
import com.selteria.clases.ISocketSender;
import com.selteria.clases.PkgMessage;
import com.selteria.clases.SocketListener;
import com.selteria.clases.SocketSender;
import com.selteria.clases.TcpSocketClient;
import com.syrelio.database.DataBaseHelper;
import com.syrelio.database.DatabaseManager;

import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import servidor.ServidorTaxi;

public class EnlaceTest extends BaseTest {
    /**
     * Counts every row of pkg_out through the static database handle, the same one the client
     * writes its queued packets to, so the count reflects what is still waiting to be confirmed.
     */
    private int pkgOut() {
        Cursor c = com.syrelio.database.Database.database.rawQuery("select * from pkg_out", null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Stops the running server and puts a fresh one over the same stubs folder into the shared
     * servidor field, so every open link breaks and later calls on servidor reach the new
     * instance.
     */
    private void reiniciaServidor() throws Exception {
        servidor.detiene();
        servidor = new ServidorTaxi(Paths.get("stubs/servidor"));
        servidor.inicia();
    }

    @Test
    public void guardaLosPaquetesHastaEnviarlosEntregaLosQueLleganYVuelveTrasUnaCaida() throws Exception {
        guardaCliente(1, "P");
        // Stopping the server before binding means the first send can't get out, which is what
        // forces the packet to stay in pkg_out.
        servidor.detiene();
        TcpClientTaxiService servicioTcp = enlaza();
        // Calling onBind directly yields the service's binder; wrapping it in a Messenger lets the
        // test send messages the way a bound screen would.
        Messenger alServicio = new Messenger(servicioTcp.onBind(null));
        List<String> enPantalla = new ArrayList<>();
        Message registro = Message.obtain(null, TcpClientTaxiService.MSG_REGISTER_CLIENT);
        // Replies are handled on the main looper, and each one adds its "package" string to
        // enPantalla, so the test can see what the service hands to the screen.
        registro.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                enPantalla.add(msg.getData().getString("package"));
            }
        });
        alServicio.send(registro);

        // with the server down, a queued paquete waits in pkg_out
        SQLiteDatabase db = new Database(app).getWritableDatabase();
        // The packet is put in paquetes first; MSG_PACKAGE then makes the service take it, and the
        // waits below require paquetes to empty while pkg_out gains exactly one row.
        db.execSQL("insert into paquetes (PAQUETE) values (?)", new Object[]{new PkgMessage(1, "C", 0, "S", "M", "O").toJSON()});
        alServicio.send(Message.obtain(null, TcpClientTaxiService.MSG_PACKAGE));
        espera(() -> cuenta("select * from paquetes") == 0);
        assertEquals(1, pkgOut());

        // the link comes up by itself, registers and sends what was kept
        reiniciaServidor();
        // After the restart the kept M packet must reach the server along with a Y packet, and
        // only then may pkg_out drop to zero, so a row leaves the queue after it was sent, not
        // before.
        espera(() -> recibio("M"));
        assertTrue(recibio("Y"));
        espera(() -> pkgOut() == 0);

        // a packet pushed is answered with J, handed to the screen, and its estatus saved
        servidor.comando("estatus 1 B");
        // Both conditions are waited on together because the screen copy comes through the
        // main-looper handler and J through the socket, in no fixed order.
        espera(() -> !enPantalla.isEmpty() && recibio("J"));
        assertEquals("C", new PkgMessage(enPantalla.get(0)).getEstado());
        assertEquals("B", preferencias().getString("estatus", ""));

        // dropped by the server, the link comes back by itself
        reiniciaServidor();
        espera(() -> recibio("Y"));
    }

    @Test
    public void unKnowledgeSoloBorraElPaqueteQueConfirma() throws Exception {
        // The last argument receives each packet read; it does nothing here because the test calls
        // onPaqueteLeido itself instead of reading from a socket.
        TcpSocketClient cliente = new TcpSocketClient(app, "127.0.0.1", ServidorTaxi.PUERTO_TCP, "C", 1, false, paquete -> { });
        cliente.sendMessage(new PkgMessage(1, "C", 0, "S", "H", "{}").toJSON());
        cliente.sendMessage(new PkgMessage(1, "C", 0, "S", "2", "{}").toJSON());
        // Two rows right after two sends shows each send is stored in pkg_out first, whether or
        // not it has left yet.
        assertEquals(2, pkgOut());
        // A J whose valor, 999, matches no kept ID must leave both rows; only the J carrying the
        // first row's ID removes one, taking the count from 2 to 1.
        cliente.onPaqueteLeido(new PkgMessage(0, "S", 1, "C", "J", "999").toJSON());
        assertEquals(2, pkgOut());
        // Ordering by ID picks the lowest row, the first packet sent, so the confirmation targets
        // one known row and leaves the other.
        Cursor c = com.syrelio.database.Database.database.rawQuery("select ID from pkg_out order by ID", null);
        c.moveToFirst();
        long primero = c.getLong(0);
        c.close();
        cliente.onPaqueteLeido(new PkgMessage(0, "S", 1, "C", "J", String.valueOf(primero)).toJSON());
        assertEquals(1, pkgOut());
    }

    @Test
    public void laBaseSeCierraConElUltimoQueLaAbrio() {
        // Two opens return the same SQLiteDatabase; the manager counts them, so open, open, close
        // leaves it open and only the second close shuts it.
        DatabaseManager.initializeInstance(new DataBaseHelper(app));
        SQLiteDatabase primera = DatabaseManager.getInstance().openDatabase();
        assertSame(primera, DatabaseManager.getInstance().openDatabase());
        DatabaseManager.getInstance().closeDatabase();
        assertTrue(primera.isOpen());
        DatabaseManager.getInstance().closeDatabase();
        assertFalse(primera.isOpen());
    }

    @Test
    public void elListenerEntregaCadaLineaYAvisaAlTerminarElFlujo() throws Exception {
        List<String> leidos = new ArrayList<>();
        // A one-element array lets the anonymous listener set a flag that the lambda passed to
        // espera can read.
        boolean[] desconectado = {false};
        // Port 0 lets the system pick a free port, so this test never competes with the server's
        // fixed port.
        try (ServerSocket escucha = new ServerSocket(0)) {
            Socket socket = new Socket("127.0.0.1", escucha.getLocalPort());
            new SocketListener(socket, new ISocketListener() {
                @Override
                public void onPaqueteLeido(String paquete) {
                    leidos.add(paquete);
                }

                @Override
                public void onSocketListenerDisconnect() {
                    desconectado[0] = true;
                }
            }).start();
            // Closing the accepted side after two lines ends the stream; leidos is compared only
            // after onSocketListenerDisconnect has set the flag, so both lines must have been
            // delivered first.
            try (Socket otro = escucha.accept(); PrintWriter out = new PrintWriter(otro.getOutputStream(), true)) {
                out.println("uno");
                out.println("dos");
            }
            espera(() -> desconectado[0]);
        }
        assertEquals(List.of("uno", "dos"), leidos);
    }

    /** The links that registered: each one sends its own init packet, under an id of its own. */
    private long enlacesRegistrados() {
        // Holding the list's lock while streaming keeps the server from adding to it mid-count;
        // distinct ids mean several Y packets from one link count once.
        synchronized (servidor.recibidos) {
            return servidor.recibidos.stream().filter(l -> l.contains("\"Estado\":\"Y\"")).map(l -> new PkgMessage(l).getId()).distinct().count();
        }
    }

    @Test
    public void elSenderAvisaLaCaidaYNoDaPorEnviadoLoQueNoSalio() throws Exception {
        List<Long> enviados = new ArrayList<>();
        boolean[] desconectado = {false};
        try (ServerSocket escucha = new ServerSocket(0)) {
            Socket socket = new Socket("127.0.0.1", escucha.getLocalPort());
            // The accepted end is closed at once, so the sender writes into a dead connection;
            // early writes can still be buffered before the failure shows, hence the loop.
            escucha.accept().close();
            SocketSender sender = new SocketSender(socket, new ISocketSender() {
                @Override
                public void onPaqueteEnviado(long id) {
                    enviados.add(id);
                }

                @Override
                public void onSocketSenderDisconnect() {
                    desconectado[0] = true;
                }
            });
            sender.start();
            long id = 0;
            // Up to 30 packets, 100 ms apart, until the sender reports the drop; if that happens
            // on the third packet, id is 3 and enviados may hold at most 2.
            while (!desconectado[0] && id < 30) {
                // Pre-incrementing numbers the packets from 1, so id also counts how many were
                // handed to the sender.
                sender.sendMessage(new PkgMessage(1, "C", 0, "S", "H", "{}", ++id));
                Thread.sleep(100);
            }
            assertTrue(desconectado[0]);
            assertTrue(enviados.size() < id);
        }
    }

    @Test
    public void sinServidorReintentaEnUnSoloLazoYAlCerrarTerminaSuHilo() throws Exception {
        // With no server for the whole test every connect attempt fails, which keeps the client
        // retrying.
        servidor.detiene();
        TcpSocketClient cliente = new TcpSocketClient(app, "127.0.0.1", ServidorTaxi.PUERTO_TCP, "C", 1, true, paquete -> { });
        Thread hilo = new Thread(cliente);
        hilo.start();
        // three retries, two seconds apart on the app's clock
        long inicio = SystemClock.uptimeMillis();
        // Waiting past 7000 ms on the same clock goes beyond the third retry, which comes at about
        // 6000 ms.
        espera(() -> SystemClock.uptimeMillis() > inicio + 7000);
        // Exactly one Looper.loop frame on the client thread's stack means every retry ran in the
        // same loop instead of nesting a new one per attempt.
        assertEquals(1, Arrays.stream(hilo.getStackTrace()).filter(f -> f.toString().startsWith("android.os.Looper.loop(")).count());
        cliente.cierraConexion();
        // The join is capped at 5 s so a thread that never ends fails the assertion instead of
        // hanging the run.
        hilo.join(5000);
        assertFalse(hilo.isAlive());
    }

    @Test
    public void trasCadaCaidaVuelveConUnSoloEnlace() throws Exception {
        TcpSocketClient cliente = new TcpSocketClient(app, "127.0.0.1", ServidorTaxi.PUERTO_TCP, "C", 1, true, paquete -> { });
        new Thread(cliente).start();
        espera(() -> recibio("Y"));
        // the server drops the link: the old sender ends with it
        Thread sender = (Thread) campoDe(cliente, "sender_socket");
        reiniciaServidor();
        espera(() -> recibio("Y"));
        sender.join(2000);
        assertFalse(sender.isAlive());
        // dropped again, with a packet given before the link is back: it fails on the old link and
        // goes on the new one
        Socket caido = (Socket) campoDe(cliente, "socket");
        reiniciaServidor();
        espera(caido::isClosed);
        // The packet is given after the drop is noticed but possibly before the new link exists,
        // and H must still arrive at the new server.
        cliente.sendMessage(new PkgMessage(1, "C", 0, "S", "H", "{}").toJSON());
        espera(() -> recibio("H"));
        // The 3 s pause leaves time for any extra reconnection before counting, so a single
        // distinct Y id proves only one link came back.
        Thread.sleep(3000);
        assertEquals(1, enlacesRegistrados());
        cliente.cierraConexion();
    }
}
