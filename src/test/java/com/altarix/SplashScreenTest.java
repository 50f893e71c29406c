package com.altarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.view.View;

import com.altarix.clases.CustomTypefaceSpan;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SplashScreenTest extends BaseTest {
    @Test
    public void sinClienteGuardadoPasaAStartActivityTrasElLogo() throws Exception {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent aStart = siguiente(splash);
        assertEquals(StartActivity.class.getName(), aStart.getComponent().getClassName());

        StartActivity start = Robolectric.buildActivity(StartActivity.class, aStart).setup().get();
        CharSequence titulo = start.getSupportActionBar().getTitle();
        assertEquals("Mi teléfono", titulo.toString());
        assertEquals(1, ((Spanned) titulo).getSpans(0, titulo.length(), CustomTypefaceSpan.class).length);
    }

    @Test
    public void clienteAprobadoPideLicenciaYElServidorLaNiega() throws Exception {
        guardaCliente(1, "B");

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        espera(() -> splash.findViewById(R.id.btnIntentarAgain).getVisibility() == View.VISIBLE);

        assertTrue(recibio("C"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Este número no tiene permisos"));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        assertEquals(2, cuenta("select LAT_TAXI from posiciones"));
    }
}
