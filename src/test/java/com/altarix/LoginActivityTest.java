/*
 * Tests the login screen through entra, which fills email and password and presses start. Correct
 * credentials must open GetTaxiActivity and leave the client's id, name and phone in the shared
 * preferences, with the email offered again on the next login. A wrong password must show a dialog
 * and keep the screen, and an empty email must flag its field without anything reaching the
 * server.
 */
package com.altarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.EditText;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LoginActivityTest extends BaseTest {
    private LoginActivity entra(String email, String clave) {
        // setup brings the activity to resumed before the fields are filled, so the click runs
        // against a live screen; results that depend on the server come later, hence siguiente and
        // espera in the tests.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edtEmail)).setText(email);
        ((EditText) login.findViewById(R.id.EdtClave)).setText(clave);
        login.findViewById(R.id.btnIniciarTurno).performClick();
        return login;
    }

    @Test
    public void credencialesCorrectasGuardanAlClienteYAbrenElMapa() throws Exception {
        LoginActivity login = entra("ana@correo.mx", "secreta1");
        assertEquals(GetTaxiActivity.class.getName(), siguiente(login).getComponent().getClassName());

        SharedPreferences reg = preferencias();
        assertEquals(1, reg.getInt("idcliente", 0));
        assertEquals("Ana", reg.getString("nombre", ""));
        assertEquals("9991234567", reg.getString("celular", ""));
        // the next login offers the last email
        LoginActivity otra = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("ana@correo.mx", ((EditText) otra.findViewById(R.id.edtEmail)).getText().toString());
    }

    @Test
    public void claveEquivocadaMuestraElError() throws Exception {
        LoginActivity login = entra("ana@correo.mx", "otra");
        // The dialog appears only once the server's answer is handled, so the test waits for it
        // before reading it.
        espera(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertTrue(dialogo.isShowing());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void correoVacioMarcaElCampo() throws Exception {
        LoginActivity login = entra("", "secreta1");
        assertNotNull(((EditText) login.findViewById(R.id.edtEmail)).getError());
        // The 300 ms pause gives a wrongly sent packet time to arrive before asserting that no C
        // packet was received.
        Thread.sleep(300);
        assertFalse(recibio("C"));
    }
}
