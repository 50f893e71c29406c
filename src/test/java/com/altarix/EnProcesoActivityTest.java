/*
 * Checks that EnProcesoActivity, once set up under Robolectric, shows its fixed title in the
 * support action bar and marks itself finishing as soon as it is paused and then stopped.
 */
package com.altarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class EnProcesoActivityTest extends BaseTest {
    @Test
    public void muestraElTituloYSeCierraAlDetenerse() {
        ActivityController<EnProcesoActivity> controlador = Robolectric.buildActivity(EnProcesoActivity.class).setup();
        assertEquals("Registro en proceso", controlador.get().getSupportActionBar().getTitle().toString());
        controlador.pause().stop();
        assertTrue(controlador.get().isFinishing());
    }
}
