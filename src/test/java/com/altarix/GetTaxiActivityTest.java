/*
 * Tests the map screen that requests a taxi. abreMapa prepares a location source and waits for the
 * map to be ready; one test feeds a GPS fix and follows it into the address fields and the intent
 * that starts ServicioActivity, and the other shows that without a fix the request is refused even
 * with every field filled.
 */
package com.altarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class GetTaxiActivityTest extends BaseTest {
    private GetTaxiActivity abreMapa() throws Exception {
        preparaUbicacion();
        GetTaxiActivity mapa = Robolectric.buildActivity(GetTaxiActivity.class).setup().get();
        // The map field is filled later by a callback, so the helper waits for it before handing
        // back the activity.
        espera(() -> campoDe(mapa, "map") != null);
        return mapa;
    }

    @Test
    public void elPrimerFixCentraElMapaYPideElTaxiAlPuntoDelMapa() throws Exception {
        GetTaxiActivity mapa = abreMapa();
        GoogleMap map = (GoogleMap) campoDe(mapa, "map");
        assertEquals(2, ((List<?>) campoDe(map, "marcadores")).size());

        fijaGps(20.9755, -89.6255);
        // An exact double comparison works because the camera target is expected to carry the
        // fix's latitude unchanged.
        espera(() -> map.getCameraPosition().target.latitude == 20.9755);
        assertEquals("Calle 60", ((EditText) mapa.findViewById(R.id.edtDireccion)).getText().toString());
        // Street and house number are filled from the fix, with no typing by the test.
        assertEquals("500", ((EditText) mapa.findViewById(R.id.edtNumCasa)).getText().toString());

        ((EditText) mapa.findViewById(R.id.edtDestino)).setText("Aeropuerto");
        mapa.findViewById(R.id.btnGetTaxi).performClick();
        Intent servicio = shadowOf(mapa).getNextStartedActivity();
        assertEquals(ServicioActivity.class.getName(), servicio.getComponent().getClassName());
        assertEquals("Calle 60", servicio.getStringExtra("calle"));
        assertEquals("500", servicio.getStringExtra("numero"));
        assertEquals("Aeropuerto", servicio.getStringExtra("destino"));
        // A delta of 0 requires the coordinates to pass through the extras exactly.
        assertEquals(20.9755, servicio.getDoubleExtra("latitud", 0), 0);
        assertEquals(-89.6255, servicio.getDoubleExtra("longitud", 0), 0);

        // A second click straight after the first must find the destination field flagged and
        // start nothing, so the first request is expected to leave that field empty.
        mapa.findViewById(R.id.btnGetTaxi).performClick();
        assertNotNull(((EditText) mapa.findViewById(R.id.edtDestino)).getError());
        assertNull(shadowOf(mapa).getNextStartedActivity());
    }

    @Test
    public void sinFixNoPideTaxi() throws Exception {
        // No fijaGps call is made here, so the fields are typed in by hand and the click must
        // still be refused with a toast.
        GetTaxiActivity mapa = abreMapa();
        ((EditText) mapa.findViewById(R.id.edtDireccion)).setText("Calle 60");
        ((EditText) mapa.findViewById(R.id.edtNumCasa)).setText("500");
        ((EditText) mapa.findViewById(R.id.edtDestino)).setText("Aeropuerto");
        mapa.findViewById(R.id.btnGetTaxi).performClick();
        assertEquals("No se ha determinado por GPS su ubicación", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mapa).getNextStartedActivity());
    }
}
