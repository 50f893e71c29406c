/*
 * Follows one service from assignment to rating. The server marks service 101 finished and the
 * waiting screen opens the rating screen. The rating and comment are saved locally, and the
 * waiting screen, given the OK result, sends a packet with Estado 2 and finishes.
 */
package com.altarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.altarix.servicios.Database;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class CalificarActivityTest extends BaseTest {
    @Test
    public void calificaElServicioTerminadoYLaCalificacionLlegaAlServidor() throws Exception {
        EsperaAsignacionActivity espera = esperaTaxi();
        servidor.comando("termina 101");
        // Waits until the finish reaches the local services table as ESTATUS 'T' before the rate
        // button is pressed.
        espera(() -> cuenta("select * from services where ESTATUS = 'T'") == 1);
        espera.findViewById(R.id.btnCalificar).performClick();
        Intent aCalificar = siguiente(espera);

        CalificarActivity calificar = Robolectric.buildActivity(CalificarActivity.class, aCalificar).setup().get();
        assertEquals("Juan Chan", ((TextView) calificar.findViewById(R.id.txtTaxista)).getText().toString());
        assertEquals("YZA-1234", ((TextView) calificar.findViewById(R.id.txtPlacas)).getText().toString());
        assertEquals("Nissan Tsuru blanco", ((TextView) calificar.findViewById(R.id.txtAuto)).getText().toString());
        ((RatingBar) calificar.findViewById(R.id.calificacion)).setRating(4);
        ((EditText) calificar.findViewById(R.id.edtComentarios)).setText("Muy amable");
        calificar.findViewById(R.id.btnCalificar).performClick();
        espera(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        espera(calificar::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(calificar).getResultCode());

        Cursor c = new Database(app).getReadableDatabase().rawQuery("select ESTATUS, CALIFICACION, COMENTARIOS from services where IDSERVICIO = 101", null);
        c.moveToFirst();
        // The saved row now has ESTATUS 'Q' with the 4 stars and the comment.
        assertEquals("Q", c.getString(0));
        assertEquals(4.0, c.getDouble(1), 0);
        assertEquals("Muy amable", c.getString(2));
        c.close();

        // The OK result is handed back to the waiting screen by hand, since the two activities are
        // built separately.
        shadowOf(espera).receiveResult(aCalificar, Activity.RESULT_OK, null);
        espera(() -> recibio("2"));
        assertTrue(espera.isFinishing());
        // The paquetes table is checked empty after the Estado 2 packet reaches the server.
        assertEquals(0, cuenta("select * from paquetes"));
    }
}
