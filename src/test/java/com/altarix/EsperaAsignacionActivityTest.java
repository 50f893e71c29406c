package com.altarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class EsperaAsignacionActivityTest extends BaseTest {
    @Test
    public void muestraAlTaxistaAsignadoYCancelaConMotivo() throws Exception {
        EsperaAsignacionActivity espera = esperaTaxi();
        assertTrue(recibio("Y"));
        assertEquals("Juan Chan", ((TextView) espera.findViewById(R.id.txtTaxista)).getText().toString());
        assertEquals("Nissan Tsuru blanco", ((TextView) espera.findViewById(R.id.txtVehiculo)).getText().toString());
        assertEquals("9991112233", ((TextView) espera.findViewById(R.id.txtTelefono)).getText().toString());

        shadowOf(espera).clickMenuItem(R.id.btnCancelServicio);
        AlertDialog motivos = (AlertDialog) ShadowDialog.getLatestDialog();
        motivos.getListView().performItemClick(null, 1, 1);
        espera(() -> recibio("I"));
        String cancelacion = servidor.recibidos.stream().filter(l -> l.contains("\"Estado\":\"I\"")).findFirst().get();
        // The inner object is nested as a JSON string inside the packet, which is why the quotes
        // checked here appear escaped.
        assertTrue(cancelacion, cancelacion.contains("\\\"estado\\\":\\\"G\\\"") && cancelacion.contains("\\\"razon\\\":1"));
        assertTrue(espera.isFinishing());
    }
}
