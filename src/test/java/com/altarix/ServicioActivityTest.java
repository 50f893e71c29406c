/*
 * Tests the screen that follows a requested service. pide saves client 1, binds the service, lets
 * the notification sound play and starts ServicioActivity with a fixed address and coordinates.
 * The main test follows the request packet, the assigned taxi, a position update, a two-way chat
 * and the end of the service into CalificarActivity. The others cover a request with no free taxi
 * and a screen recreated mid-service that must not request again.
 */
package com.altarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.altarix.clases.ChatArrayAdapter;
import com.altarix.clases.PkgMessage;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import servidor.ServidorTaxi;

public class ServicioActivityTest extends BaseTest {
    private ActivityController<ServicioActivity> pide() {
        guardaCliente(1, "B");
        enlaza();
        // the device plays its notification sound
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo());
        Intent intent = new Intent(app, ServicioActivity.class);
        intent.putExtra("calle", "Calle 60");
        intent.putExtra("numero", "500");
        intent.putExtra("colonia", "Centro");
        intent.putExtra("destino", "Aeropuerto");
        intent.putExtra("latitud", 20.985);
        intent.putExtra("longitud", -89.635);
        return Robolectric.buildActivity(ServicioActivity.class, intent).setup();
    }

    @Test
    public void pideElTaxiLoSigueEnElMapaChateaYAlTerminarLoCalifica() throws Exception {
        ServicioActivity servicio = pide().get();
        espera(() -> servicio.findViewById(R.id.pnlEncabezado).getVisibility() == View.VISIBLE);
        // The valor of the first E packet is the request as JSON; its direccion joins street and
        // number as "Calle 60 #500", leaving out the colonia extra.
        JSONObject solicitud = new JSONObject(new PkgMessage(servidor.recibidos.stream()
                .filter(l -> l.contains("\"Estado\":\"E\"")).findFirst().get()).getValor());
        assertEquals(20.985, solicitud.getDouble("latitud"), 0);
        assertEquals("Calle 60 #500", solicitud.getString("direccion"));
        // the nearest free taxi
        assertEquals("Pedro May", ((TextView) servicio.findViewById(R.id.txtTaxista)).getText().toString());
        assertEquals("Chevrolet Aveo rojo", ((TextView) servicio.findViewById(R.id.txtAuto)).getText().toString());
        // The taxi marker and its position field are read by reflection, so the test can follow
        // the position the screen gives it.
        Object marcador = campoDe(servicio, "taxi_posicion");
        assertEquals(20.99, ((LatLng) campoDe(marcador, "position")).latitude, 0);

        servidor.comando("gps 101 21.01 -89.66");
        // A gps command for service 101 has to move that same marker to latitude 21.01.
        espera(() -> ((LatLng) campoDe(marcador, "position")).latitude == 21.01);

        ((EditText) servicio.findViewById(R.id.edtSMS)).setText("Estoy en la esquina");
        servicio.findViewById(R.id.btnEnviar).performClick();
        espera(() -> recibio("H"));
        // The sent message is stored in the chat table under USUARIO C.
        assertEquals(1, cuenta("select * from chat where USUARIO = 'C' and MESSAGE = 'Estoy en la esquina'"));
        servidor.comando("chat 101 Ya llegue");
        ChatArrayAdapter chat = (ChatArrayAdapter) campoDe(servicio, "chatArrayAdapter");
        // A count of 2 is the own message plus the incoming one; left set on the second item puts
        // the driver's reply on the other side.
        espera(() -> chat.getCount() == 2);
        assertEquals("Ya llegue", chat.getItem(1).message);
        assertTrue(chat.getItem(1).left);

        servidor.comando("termina 101");
        Intent calificar = siguiente(servicio);
        assertEquals(CalificarActivity.class.getName(), calificar.getComponent().getClassName());
        // The id of the service that ended, 101, is passed on to the rating screen.
        assertEquals(101, calificar.getIntExtra("idservicio", 0));
    }

    @Test
    public void sinTaxisLibresMuestraElAvisoYEntendidoCierra() throws Exception {
        // every taxi of the stand-in is already serving a client
        servidor.comando("estatus 2 B");
        List<Socket> enlaces = new ArrayList<>();
        // For clients 1 and 2, a short connection sends an a packet with the client id and waits
        // for one reply line, then a second connection sends Y and must be answered with F. Those
        // second sockets stay open until the end, so both clients stay linked while the request
        // runs.
        for (int cliente = 1; cliente <= 2; cliente++) {
            try (Socket corto = new Socket("127.0.0.1", ServidorTaxi.PUERTO_TCP)) {
                new PrintWriter(corto.getOutputStream(), true).println(new PkgMessage(0, "C", 0, "S", "a", "{\"idcliente\":" + cliente + "}").toJSON());
                new BufferedReader(new InputStreamReader(corto.getInputStream())).readLine();
            }
            Socket enlace = new Socket("127.0.0.1", ServidorTaxi.PUERTO_TCP);
            new PrintWriter(enlace.getOutputStream(), true).println(new PkgMessage(cliente, "C", 0, "S", "Y", "").toJSON());
            assertTrue(new BufferedReader(new InputStreamReader(enlace.getInputStream())).readLine().contains("\"Estado\":\"F\""));
            enlaces.add(enlace);
        }

        ServicioActivity servicio = pide().get();
        espera(() -> servicio.findViewById(R.id.btnEntendido).getVisibility() == View.VISIBLE);
        // With no taxi free the title switches to the lbl_intente_despues string.
        assertEquals(app.getString(R.string.lbl_intente_despues), ((TextView) servicio.findViewById(R.id.txtTitulo)).getText().toString());
        servicio.findViewById(R.id.btnEntendido).performClick();
        assertTrue(servicio.isFinishing());
        for (Socket enlace : enlaces)
            enlace.close();
    }

    @Test
    public void alRecrearseNoPideOtroTaxiYSigueEnElChat() throws Exception {
        ActivityController<ServicioActivity> controlador = pide();
        espera(() -> controlador.get().findViewById(R.id.pnlEncabezado).getVisibility() == View.VISIBLE);
        // The chat is opened before recreating, so the test can check that the chat panel is still
        // shown afterwards.
        controlador.get().findViewById(R.id.btnChatear).performClick();
        ServicioActivity servicio = controlador.recreate().get();
        assertEquals(View.VISIBLE, servicio.findViewById(R.id.pnlChatToggle).getVisibility());
        long recreada = System.currentTimeMillis();
        // Four seconds of wall time give a repeated request the chance to reach the server;
        // exactly one E packet shows the recreated screen did not ask for another taxi.
        espera(() -> System.currentTimeMillis() > recreada + 4000);
        assertEquals(1, servidor.recibidos.stream().filter(l -> l.contains("\"Estado\":\"E\"")).count());
        // the recreated screen still follows its service
        servidor.comando("termina 101");
        assertEquals(101, siguiente(servicio).getIntExtra("idservicio", 0));
    }
}
