package com.altarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class StartActivityTest extends BaseTest {
    private StartActivity pideConNumero(String celular) {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ((EditText) start.findViewById(R.id.edtCelular)).setText(celular);
        shadowOf(start).clickMenuItem(R.id.UserRegistrar);
        return start;
    }

    @Test
    public void numeroAprobadoVaACentralYGuardaAlCliente() throws Exception {
        StartActivity start = pideConNumero("9991234567");
        assertEquals(CentralActivity.class.getName(), siguiente(start).getComponent().getClassName());

        SharedPreferences reg = preferencias();
        assertEquals(1, reg.getInt("idcliente", 0));
        assertEquals("B", reg.getString("estatus", ""));
        assertEquals("9991234567", reg.getString("celular", ""));
    }

    @Test
    public void numeroDesconocidoVaAlRegistro() throws Exception {
        assertEquals(RegistroActivity.class.getName(), siguiente(pideConNumero("9990001111")).getComponent().getClassName());
    }

    @Test
    public void numeroIncompletoMarcaElCampoYNoPregunta() throws Exception {
        StartActivity start = pideConNumero("999123456");
        assertNotNull(((EditText) start.findViewById(R.id.edtCelular)).getError());
        Thread.sleep(300);
        assertFalse(recibio("CC"));
    }

    @Test
    public void sinServidorOConUnEstatusDesconocidoAvisaYDevuelveElCampo() throws Exception {
        servidor.comando("estatus 1 X");
        StartActivity start = pideConNumero("9991234567");
        espera(() -> ShadowToast.getLatestToast() != null);
        assertEquals("No se pudo validar su información, inténtelo más tarde.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, start.findViewById(R.id.pnlCelular).getVisibility());
        assertNull(shadowOf(start).getNextStartedActivity());

        ShadowToast.reset();
        servidor.detiene();
        shadowOf(start).clickMenuItem(R.id.UserRegistrar);
        espera(() -> ShadowToast.getLatestToast() != null);
        assertEquals("No se pudo validar su información, inténtelo más tarde.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, start.findViewById(R.id.pnlCelular).getVisibility());
    }
}
