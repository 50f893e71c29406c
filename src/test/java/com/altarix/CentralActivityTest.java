/*
 * Checks three outcomes of asking for a taxi. An approved client reaches the waiting screen with
 * service 101. A client with estatus P, or one with a service already open, gets a message
 * instead. An empty street only marks the field.
 */
package com.altarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CentralActivityTest extends BaseTest {
    @Test
    public void clienteAprobadoPideTaxiYEsperaConSuNumeroDeServicio() throws Exception {
        guardaCliente(1, "B");
        Intent espera = siguiente(pideTaxi("60"));
        assertEquals(EsperaAsignacionActivity.class.getName(), espera.getComponent().getClassName());
        assertEquals(101, espera.getIntExtra("idservicio", 0));
    }

    @Test
    public void clienteSinPermisoYServicioEnCursoVenElMensaje() throws Exception {
        guardaCliente(2, "P");
        CentralActivity central = pideTaxi("60");
        espera(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Este número no tiene permisos para solicitar servicios.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(null, shadowOf(central).getNextStartedActivity());

        guardaCliente(1, "B");
        // The first request opens a service, so the next one is refused.
        siguiente(pideTaxi("60"));
        // Clears the earlier dialog so the wait below only sees one shown for the new request.
        ShadowAlertDialog.reset();
        pideTaxi("60");
        espera(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Actualmente tiene un servicio que se está atendiendo.", shadowOf(dialogo).getMessage().toString());
    }

    @Test
    public void calleVaciaMarcaElCampoYNoPide() throws Exception {
        guardaCliente(1, "B");
        CentralActivity central = pideTaxi("");
        assertNotNull(((EditText) central.findViewById(R.id.edtCalle)).getError());
        // Gives a request 300 ms of real time to reach the server before checking that none with
        // Estado a arrived.
        Thread.sleep(300);
        assertFalse(recibio("a"));
    }
}
