package com.altarix;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;

import com.altarix.clases.ClientePagerAdapter;
import com.altarix.clases.CustomTypefaceSpan;
import com.altarix.clases.SlidingTabLayout;
import com.altarix.clases.TypefaceHelper;
import com.altarix.servicios.Database;

/**
 * Define la ventana principal del cliente
 */
public class ClienteActivity extends AppCompatActivity implements HistorialFragment.OnCalificar {
    ViewPager viewpager;
    /**
     * Un PagerAdapter que devolverá un fragmento para cada una de las secciones.
     */
    ClientePagerAdapter adapter;

    /**
     * Request codes for results coming back to this activity. Only CALIFICAR_SERVICIO (3) is used
     * in this class, by onCalificar and onActivityResult.
     */
    public static final int NEW_GPS         = 1;
    public static final int SERVICIO_RESP   = 2;
    public static final int CALIFICAR_SERVICIO = 3;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.taxista_vista);
        TypefaceHelper.typeface(this);

        //Definimos la barra de herramientas con el style adecuado
        Toolbar actionBar = (Toolbar)findViewById(R.id.toolbar);
        TypefaceHelper.typeface(actionBar);
        setSupportActionBar(actionBar);

        //Vamos a definir la fuente para que se adecue al usuario
        Typeface font = Typeface.createFromAsset(getAssets(), getString(R.string.fuente));

        // Set up the action bar.
        SpannableString mNewTitle = new SpannableString("Big Driver Servicio");
        // The span runs from 0 to the full title length, so the whole title uses the asset font.
        // INCLUSIVE_INCLUSIVE also applies it to text inserted at either end.
        mNewTitle.setSpan(new CustomTypefaceSpan("", font), 0, mNewTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(mNewTitle);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_launcher);

        // Crea un adaptador que devolverá un fragmento para cada una de las secciones principales de la actividad.
        adapter = new ClientePagerAdapter(getSupportFragmentManager());

        viewpager = (ViewPager)findViewById(R.id.pager);
        viewpager.setAdapter(adapter);

        // The sliding tab strip is wired to the pager only when the adapter has more than one
        // page. With a single page the strip is never attached and gets no colorizer.
        if (adapter.getCount() > 1) {
            SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
            // Set the distribute Evenly property to true
            slidingTabLayout.setDistributeEvenly(true);
            slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
                @Override
                public int getIndicatorColor(int position) {
                    //Le asignamos el color correspondiente al indicador del fragmento activo
                    return Color.parseColor("#ff0000");
                }
            });


            slidingTabLayout.setViewPager(viewpager);
        }

        /**
         * Este procedimiento limpia los servicios y el chat que quedaron en la base de datos
         */
        LimpiaBasuritas();

    }

    /** Borra los registros de servicios y chat en la base de datos */
    private void LimpiaBasuritas() {
        Database db = null;
        SQLiteDatabase db_r = null;
        try {
            db = new Database(this);
            db_r = db.getWritableDatabase();
            // Both tables are emptied every time onCreate runs, including when the activity is
            // recreated. Errors are only printed, and the finally block closes whatever was
            // opened, whether or not the deletes ran.
            db_r.execSQL("delete from services");
            db_r.execSQL("delete from chat");
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (db_r != null)
                db_r.close();
            if (db != null)
                db.close();
        }
    }

    /** Escribe un mensaje en el log de depuración */
    public void Log(String data) {
        Log.d("Taxi TCP Client", data);
    }

    /**
     * Evento invocado al presionar el botón de Back
     */
    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so this activity and
        // its pager fragments stay alive.
        moveTaskToBack (true);
    }

    /**
     * Recibe los argumentos de regreso de los resultados en otros formularios. En este caso, se utiliza para
     * avisar de la calificación de un servicio.
     * @param requestCode Variable que indica el Form que genera el evento
     * @param resultCode Valor de retorno
     * @param data Información devuelta por el Form llamado
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            //La calificación se reenvía al segundo fragmento
            case CALIFICAR_SERVICIO:   //Calificación del servicio
                // The rating is forwarded to the fragment at index 1 of the fragment manager's
                // list, so this depends on that list order. The forwarded call always carries
                // request code 3, RESULT_OK and no data, whatever the rating screen actually
                // returned.
                Fragment fragment = getSupportFragmentManager().getFragments().get(1);
                fragment.onActivityResult(3, RESULT_OK, null);
                break;
        }

    }

    /**
     * Llamado de retorno que lanza la ventana CALIFICAR SERVICIOS
     * @param idservice
     */
    @Override
    public void onCalificar(int idservice) {
        Intent i = new Intent(this, CalificarActivity.class);
        Bundle b = new Bundle();
        b.putInt("idservicio",idservice);
        i.putExtras(b);
        // Using CALIFICAR_SERVICIO as the request code routes the rating screen's result back into
        // the switch in onActivityResult.
        startActivityForResult(i, CALIFICAR_SERVICIO);
    }

}
