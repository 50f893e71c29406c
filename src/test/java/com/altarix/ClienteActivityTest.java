/*
 * Exercises the client's two-tab screen. The Ubicación tab fills the street from the geocoder once
 * a GPS fix arrives. The Historial tab lists finished services from the local table, refreshes on
 * a pull and drops a service once it is rated. Other checks: history rows vary with estatus, a
 * recycled row loses the previous photo, chat rows differ by side, and a one-line address still
 * fills street and number.
 */
package com.altarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.altarix.clases.ChatArrayAdapter;
import com.altarix.clases.ChatMessage;
import com.altarix.servicios.Database;
import com.altarix.servicios.ServiciosAdapter;
import com.altarix.servicios.ServiciosCls;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ClienteActivityTest extends BaseTest {
    private HistorialFragment historial(ClienteActivity cliente) {
        // Relies on the history fragment being the second one in the activity's fragment manager.
        return (HistorialFragment) cliente.getSupportFragmentManager().getFragments().get(1);
    }

    private void jalaParaRefrescar(HistorialFragment historial) {
        SwipeRefreshLayout panel = historial.getView().findViewById(R.id.swipe_refresh_layout);
        ((SwipeRefreshLayout.OnRefreshListener) campoDe(panel, "mListener")).onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ubicacionEHistorialConSuCalificacion() throws Exception {
        preparaUbicacion();
        ClienteActivity cliente = Robolectric.buildActivity(ClienteActivity.class).setup().get();
        // The tabs are children of the strip, which is the sliding layout's first child, not of
        // the layout itself.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) cliente.findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertEquals("Ubicación", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("Historial", ((TextView) tabs.getChildAt(1)).getText().toString());

        // Ubicación: the map inside the tab follows the first fix
        EditText calle = cliente.findViewById(R.id.edtDireccion);
        // The fix is sent again on every round, so one sent before the listener registers is not
        // the only chance.
        espera(() -> {
            fijaGps(20.9755, -89.6255);
            return calle.getText().toString().equals("Calle 60");
        });

        // Historial: empty at first, then the finished service after a pull to refresh
        tabs.getChildAt(1).performClick();
        assertEquals(1, ((ViewPager) cliente.findViewById(R.id.pager)).getCurrentItem());
        HistorialFragment historial = historial(cliente);
        ListView lista = historial.getListView();
        // Before any insert the services table has no rows, so the empty view shows the empty_info
        // text.
        assertEquals(View.VISIBLE, lista.getEmptyView().getVisibility());
        assertEquals(app.getString(R.string.empty_info), ((TextView) lista.getEmptyView()).getText().toString());
        new Database(app).getWritableDatabase().execSQL("insert into services (IDSERVICIO, FECHA_SERVICIO, TAXISTA, AUTO, PLACAS, FOTO_TAXISTA, ESTATUS) values "
                + "(101, 1000, 'Juan Chan', 'Nissan Tsuru blanco', 'YZA-1234', '', 'T'), (102, 2000, 'Pedro May', 'Chevrolet Aveo rojo', 'YZB-5678', '', 'T')");
        jalaParaRefrescar(historial);
        // Both rows with ESTATUS 'T' appear only after the refresh reloads them.
        assertEquals(2, lista.getAdapter().getCount());
        View fila = lista.getAdapter().getView(0, null, lista);
        // Row 0 is 102, the service with the later FECHA_SERVICIO (2000 against 1000).
        assertEquals("102", ((TextView) fila.findViewById(R.id.edtServicio)).getText().toString());
        assertEquals("Pedro May", ((TextView) fila.findViewById(R.id.txtTaxista)).getText().toString());
        assertEquals("YZB-5678", ((TextView) fila.findViewById(R.id.txtPlacas)).getText().toString());

        fila.findViewById(R.id.btnCalificar).performClick();
        Intent aCalificar = shadowOf(cliente).getNextStartedActivity();
        assertEquals(102, aCalificar.getIntExtra("idservicio", 0));
        CalificarActivity calificar = Robolectric.buildActivity(CalificarActivity.class, aCalificar).setup().get();
        // The screen is confirmed with no rating or comment entered.
        calificar.findViewById(R.id.btnCalificar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        espera(calificar::isFinishing);
        // After the OK result the rated 102 leaves the list, and only 101, Juan Chan, stays.
        shadowOf(cliente).receiveResult(aCalificar, Activity.RESULT_OK, null);
        assertEquals(1, lista.getAdapter().getCount());
        assertEquals("Juan Chan", ((ServiciosCls) lista.getAdapter().getItem(0)).getTaxista());
    }

    @Test
    public void lasFilasMuestranSegunElEstatusYElChatDistingueLosLados() throws Exception {
        ClienteActivity cliente = Robolectric.buildActivity(ClienteActivity.class).setup().get();
        // Only the id, the rating and the last argument differ between the three; the last one is
        // the estatus q, T or E.
        List<ServiciosCls> servicios = List.of(new ServiciosCls(1, "A", "", 0, "B", "C", 4.5, "q"),
                new ServiciosCls(2, "A", "", 0, "B", "C", 0, "T"), new ServiciosCls(3, "A", "", 0, "B", "C", 0, "E"));
        ServiciosAdapter adapter = new ServiciosAdapter(cliente, historial(cliente), servicios);
        adapter.CargarInformacion();
        // Expected visibility of the star panel and the rate button per row: q shows the stars, T
        // shows the button, E shows neither.
        int[][] visibles = {{View.VISIBLE, View.GONE}, {View.GONE, View.VISIBLE}, {View.GONE, View.GONE}};
        for (int i = 0; i < 3; i++) {
            View fila = adapter.getView(i, null, null);
            assertEquals(visibles[i][0], fila.findViewById(R.id.pnlStar).getVisibility());
            assertEquals(visibles[i][1], fila.findViewById(R.id.pnlBtnCalifica).getVisibility());
        }
        // A rated row shows its rating as text, 4.5 here.
        assertEquals("4.5", ((TextView) adapter.getView(0, null, null).findViewById(R.id.txtCalificacion)).getText().toString());

        // a recycled row keeps no photo of the service it showed before
        ServiciosAdapter historial = new ServiciosAdapter(cliente, historial(cliente), List.of(
                new ServiciosCls(101, "Juan Chan", "taxista1.png", 1000, "B", "C", 0, "T"), new ServiciosCls(102, "Pedro May", "", 2000, "B", "C", 0, "T")));
        historial.CargarInformacion();
        View fila = historial.getView(0, null, null);
        ImageView foto = fila.findViewById(R.id.profile_image);
        Drawable sinFoto = foto.getDrawable();
        // The photo loads asynchronously, so the test waits until the drawable is replaced before
        // reusing the row.
        espera(() -> foto.getDrawable() != sinFoto);
        // Rebinding the same view to 102, whose photo name is empty, must reset the image to
        // ic_person.
        historial.getView(1, fila, null);
        assertEquals(R.drawable.ic_person, shadowOf(foto.getDrawable()).getCreatedFromResId());

        ChatArrayAdapter chat = new ChatArrayAdapter(cliente, R.layout.activity_chat_singlemessage);
        chat.add(new ChatMessage(true, "del taxista", "10:00 AM"));
        chat.add(new ChatMessage(false, "mio", "10:01 AM"));
        // The cast and the gravity check rely on the row's root being the LinearLayout whose
        // gravity getView sets.
        LinearLayout suyo = (LinearLayout) chat.getView(0, null, null);
        LinearLayout mio = (LinearLayout) chat.getView(1, null, null);
        assertEquals("del taxista", ((TextView) suyo.findViewById(R.id.singleMessage)).getText().toString());
        assertNotEquals(suyo.getGravity(), mio.getGravity());
    }

    @Test
    public void elCentroAntesDelMapaNoHaceNadaYUnaDireccionDeUnaLineaLlenaLosCampos() throws Exception {
        preparaUbicacion();
        Address unaLinea = new Address(Locale.getDefault());
        unaLinea.setAddressLine(0, "Calle 60 500, Centro, Merida");
        unaLinea.setThoroughfare("Calle 60");
        unaLinea.setFeatureName("500");
        GeocoderDelDispositivo.respuesta = List.of(unaLinea);
        ClienteActivity cliente = Robolectric.buildActivity(ClienteActivity.class).setup().get();
        // A fresh TeyFragment is added with commitNow so its view exists before the button is
        // pressed.
        TeyFragment ubicacion = new TeyFragment();
        cliente.getSupportFragmentManager().beginTransaction().add(android.R.id.content, ubicacion).commitNow();
        // btnCenter is pressed before any fix has arrived; the test only goes on from there, with
        // nothing to check from the press itself.
        ubicacion.getView().findViewById(R.id.btnCenter).performClick();

        EditText calle = ubicacion.getView().findViewById(R.id.edtDireccion);
        espera(() -> {
            fijaGps(20.9755, -89.6255);
            return calle.getText().toString().equals("Calle 60");
        });
        // The number field comes from the address's feature name and the street from its
        // thoroughfare, even with the whole address on one line.
        assertEquals("500", ((EditText) ubicacion.getView().findViewById(R.id.edtNumCasa)).getText().toString());
    }
}
