/*
 * Shows the driver of a finished ride so the user can rate it, then stores the rating locally and
 * queues it for the server. onCreate reads idservicio and idcliente from the intent extras and
 * fills the driver's name, plates, car and photo from that row of the services table. The rate
 * button only opens a confirmation box. On confirmation, onDialogPositiveClick updates the
 * services row, wraps a JSON payload in a PkgMessage, stores it in the paquetes table through
 * InsertaPaquete and returns RESULT_OK. The ids must be read before CargaInformacion runs, because
 * its query filters on idservicio.
 */
package com.altarix;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NavUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.altarix.clases.CustomTypefaceSpan;
import com.altarix.clases.MessageBoxFragment;
import com.altarix.clases.TypefaceHelper;
import com.altarix.servicios.Database;
import com.selteria.clases.PkgMessage;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class CalificarActivity extends AppCompatActivity implements MessageBoxFragment.NoticeDialogListener
{
    /**
     * Service id from the "idservicio" extra. It keeps 0 when no extras arrive, so the lookup and
     * the later update then only touch a row whose IDSERVICIO is 0.
     */
    private int idservicio = 0;
    /**
     * Client id from the extra; its only use is as the first argument of the outgoing PkgMessage.
     */
    private int idcliente = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pnl_calificar);

        TypefaceHelper.typeface(this);

        Toolbar actionBar = findViewById(R.id.toolbar);
        //Typeface custom en la barra
        TypefaceHelper.typeface(actionBar);
        setSupportActionBar(actionBar);

        Typeface font = Typeface.createFromAsset(getAssets(), getString(R.string.fuente));
        SpannableString mNewTitle = new SpannableString("Califica tu servicio");
        // The span runs from 0 to the title's length, so every character of the toolbar title uses
        // the asset font named by R.string.fuente.
        mNewTitle.setSpan (new CustomTypefaceSpan("" , font), 0 , mNewTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(mNewTitle);

        //coloca color rojo a la calificacion
        RatingBar ratingBar = findViewById(R.id.calificacion);
        DrawableCompat.setTint(ratingBar.getProgressDrawable(), Color.parseColor("#FF0000"));
        //obtenemos las variables enviadas de la aplicacion
        Bundle extras = getIntent().getExtras();

        if (extras != null)
        {
            // getInt returns 0 for a missing key, so a bundle without these entries also leaves
            // the ids at 0.
            this.idservicio = extras.getInt("idservicio");
            this.idcliente = extras.getInt("idcliente");
            Log.d("Taxi TCP Driver", "Calificar el servicio: " + this.idservicio);
        }
        //obtenemos las mas informacion del taxista que atendio el auto
        this.CargaInformacion();
        //evento del boton calificar
        final Button btnCalificar = findViewById(R.id.btnCalificar);
        btnCalificar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The box only asks for confirmation; the save runs in onDialogPositiveClick,
                // which this activity implements as the box's listener.
                MessageBoxFragment messagebox = new MessageBoxFragment();
                messagebox.setTitulo("Confirmar calificación");
                messagebox.setMensaje("¿Seguro que desea enviar su calificación?");
                messagebox.show(getSupportFragmentManager(), "MessageBoxFragment");
            }
        });
    }

    /**
     * Reads the driver's columns for the current service and copies them into the text views and
     * the circular photo; it opens and closes its own database connection.
     */
    private void CargaInformacion()
    {
        Database d_b = new Database(this);
        SQLiteDatabase db = d_b.getReadableDatabase();
        //Obtenemos los datos del taxista
        Cursor c = db.rawQuery(" select TAXISTA, FOTO_TAXISTA, PLACAS, AUTO from services WHERE IDSERVICIO = " + this.idservicio, null);

        // Only the first matching row is used; with no match, the views keep their layout defaults
        // and only a log line records the failure.
        if (c.moveToFirst())
        {
            //Colocamos el nombre
            TextView tipo_informacion = findViewById(R.id.txtTaxista);
            tipo_informacion.setText(c.getString(c.getColumnIndex("TAXISTA")));
            //colocamos las placas del auto
            tipo_informacion = findViewById(R.id.txtPlacas);
            tipo_informacion.setText(c.getString(c.getColumnIndex("PLACAS")));
            //colocamos el auto
            tipo_informacion = findViewById(R.id.txtAuto);
            tipo_informacion.setText(c.getString(c.getColumnIndex("AUTO")));
            //obtiene la foto del taxista desde el servidor
            if (!c.isNull(c.getColumnIndex("FOTO_TAXISTA")) && !c.getString(c.getColumnIndex("FOTO_TAXISTA")).isEmpty())
            {
                //obtenemos la informacion de la imagen
                String url = getString(R.string.url_img_taxistas) + c.getString(c.getColumnIndex("FOTO_TAXISTA"));
                //Obtenemos el campo de la imagen y lo rellenamos
                CircleImageView imagen2 = findViewById(R.id.profile_image);
                // The photo loads only when FOTO_TAXISTA is neither null nor empty, with its value
                // appended to the base URL in R.string.url_img_taxistas. Enabling Picasso's
                // indicators draws its debug marker showing where each image came from.
                Picasso.with(getApplicationContext()).setIndicatorsEnabled(true);
                //Colocamos la imagen
                Picasso.with(getApplicationContext()).load(url).into(imagen2);
            }
        }
        else
        {
            Log.d("Taxi TCP Driver", "No se pudo carga la informacion del taxista: " + this.idservicio);
        }

        // Cursor, database and helper are closed after both branches, so each call releases the
        // connection it opened.
        c.close();
        db.close();
        d_b.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean resultado = false;

        switch (item.getItemId())
        {
            case android.R.id.home:
                // Up goes to the parent activity declared for this one, with the custom slide pair
                // as the transition; returning true marks the item as handled.
                NavUtils.navigateUpFromSameTask(this);
                overridePendingTransition(R.anim.slide2, R.anim.slide);
                resultado = true;
                break;
            default:
                resultado = super.onOptionsItemSelected(item);
                break;
        }
        return resultado;
    }

    /**
     * Runs when the user confirms. The local update happens and its connection closes before the
     * server packet is built, and InsertaPaquete then opens a connection of its own.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog)
    {
        Database d_b = new Database(this);
        SQLiteDatabase db = d_b.getWritableDatabase();

        //obtenemos la calificacion
        RatingBar ratingBar = findViewById(R.id.calificacion);
        //actualizamos la informacion del servicio
        db.execSQL("update services set CALIFICACION = ?, COMENTARIOS = ?, ESTATUS = 'Q' WHERE IDSERVICIO = ?",
                new Object[] { ratingBar.getRating(),
                        ((EditText)findViewById(R.id.edtComentarios)).getText().toString(),
                        this.idservicio }
        );

        // The update binds the float rating, the comment text and the id, and sets ESTATUS to 'Q';
        // if no row has that id, nothing changes.
        db.close();
        d_b.close();

        //creamos el paquete para enviar la calificacion al servidor
        JSONObject json = new JSONObject();

        try
        {
            json.put("idservicio", this.idservicio);
            json.put("calificacion", ratingBar.getRating());
            json.put("comentarios", ((EditText)findViewById(R.id.edtComentarios)).getText().toString());
            // "momento" is the confirmation time in epoch milliseconds, taken from the device
            // clock.
            json.put("momento", Calendar.getInstance().getTimeInMillis());


            // The JSON text becomes the packet's value, next to the client id and the fixed
            // arguments as given; the packet's toJSON form is what gets stored.
            PkgMessage pkg = new PkgMessage(this.idcliente, "C", 0, "S", "2", json.toString());
            //insertamos el paquete de la calificacion
            this.InsertaPaquete(pkg.toJSON());
        }
        catch (JSONException e)
        {
            // A JSON failure only skips queuing the packet; the local update has already been
            // applied and the activity still finishes with RESULT_OK.
            e.printStackTrace();
        }

        //regresamos el resultado a la actividad anterior
        Intent intent = getIntent();
        // The incoming intent is handed back unchanged as the result data, so the caller learns
        // only RESULT_OK.
        setResult(RESULT_OK, intent);
        finish();
    }

    private void InsertaPaquete(String msg)
    {
        Database d_b = new Database(this);
        SQLiteDatabase db_w = d_b.getWritableDatabase();

        Log.d("Taxi TCP Driver", "insertamos calificacion: " + msg);

        // Each call inserts one row, always with the literal ID 0 and the serialized packet bound
        // as a parameter.
        db_w.execSQL("insert into paquetes (ID,PAQUETE) values (0,?)", new Object[] { msg });

        db_w.close();
        d_b.close();
    }

    /**
     * Cancelling leaves the form as it is, so the user can change the rating or comment and tap
     * again.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog)
    {

    }

    @Override
    public void onBackPressed()
    {
        // Back moves the whole task to the background instead of finishing, so this screen stays
        // current until the rating is confirmed.
        moveTaskToBack(true);
    }
}
