/*
 * Lists past services as rows that show id, driver, car, plates, date, driver photo and either a
 * rating or a rate button. The caller's list is kept as pInfo and is copied into fitems only by
 * CargarInformacion, so rows appear only after that call. getCount, getItem and getView all read
 * fitems. Pressing a row's rate button passes that row's service id to the owning
 * HistorialFragment's Calificar.
 */
package com.altarix.servicios;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.altarix.HistorialFragment;
import com.altarix.R;
import com.altarix.clases.TypefaceHelper;
import com.altarix.clases.Utilerias;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class ServiciosAdapter extends ArrayAdapter<ServiciosCls> {

    private Activity padre;
    private HistorialFragment my_padre;
    /**
     * Holds the last pressed rate button; it is set only inside the click listener.
     */
    private View fila=null;
    public List<ServiciosCls> original;
    public List<ServiciosCls> fitems ;
    public List<ServiciosCls> pInfo ;

    public ServiciosAdapter(Activity activity,HistorialFragment _padre, List<ServiciosCls> objects) {
        super(activity, R.layout.servicio_item_row, objects);
        padre=activity;
        my_padre=_padre;
        original = new ArrayList<ServiciosCls>();
        fitems = new ArrayList<ServiciosCls>();
        pInfo=objects;
    }

    /**
     * Rebuilds both lists from pInfo, so changes to the caller's list show up only after another
     * call; repeated calls never duplicate rows because both lists are cleared first.
     */
    public void CargarInformacion(){
        fitems.clear();
        original.clear();
        for(ServiciosCls tmp: pInfo){
            original.add(tmp);
            fitems.add(tmp);
        }
    }

    public int getCount() {
        return fitems.size();
    }

    public ServiciosCls getItem(int position) {
        return fitems.get(position);
    }

    /**
     * The id is only the position, so it changes if a reload puts the services in a different
     * order.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final ServiciosCls o = fitems.get(position);
        if (o != null) {
            // A recycled convertView is reused, which is why every widget below is set on each
            // call, overwriting what the row's previous service left there.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.servicio_item_row, null);
            }
            TypefaceHelper.typeface(v);
            TextView tt = (TextView) v.findViewById(R.id.edtServicio);
            tt.setText(String.valueOf(o.getIdservicio()));
            tt = (TextView) v.findViewById(R.id.txtTaxista);
            tt.setText(o.getTaxista());
            tt = (TextView) v.findViewById(R.id.txtAuto);
            tt.setText(o.getAuto());
            tt = (TextView) v.findViewById(R.id.txtPlacas);
            tt.setText(o.getPlacas());
            // With no date the txtMomento text is cleared, so a recycled row shows no other
            // service's date.
            if(o.getFecha_servicio() > 0) {
                tt = (TextView) v.findViewById(R.id.txtMomento);
                tt.setText(Utilerias.getMomentoByLong(o.getFecha_servicio()));
            } else
                ((TextView) v.findViewById(R.id.txtMomento)).setText("");
            // Likewise, with no photo a recycled row goes back to the default image.
            CircleImageView imagen2=(CircleImageView) v.findViewById(R.id.profile_image);
            if(o.getFoto_taxista()!=null && !o.getFoto_taxista().isEmpty()) {
                // The stored file name is appended directly to the url_img_taxistas resource, with
                // no separator added.
                String url = padre.getString(R.string.url_img_taxistas)+o.getFoto_taxista();
                Picasso.with(padre.getApplicationContext()).setIndicatorsEnabled(true);
                Picasso.with(padre.getApplicationContext()).load(url).into(imagen2);
            } else {
                // Cancelling first stops a load still pending for this recycled view from
                // replacing the default image later.
                Picasso.with(padre.getApplicationContext()).cancelRequest(imagen2);
                imagen2.setImageResource(R.drawable.ic_person);
            }
            // Status "Q" shows the stored rating and hides the button, "T" shows the rate button,
            // and any other status hides both; e.g. "q" also counts as rated.
            if(o.getEstatus().equalsIgnoreCase(Database.SERVICIO_CALIFICADO)){
                v.findViewById(R.id.pnlBtnCalifica).setVisibility(View.GONE);
                tt = (TextView) v.findViewById(R.id.txtCalificacion);
                tt.setText(String.valueOf(o.getCalificacion()));
                v.findViewById(R.id.pnlStar).setVisibility(View.VISIBLE);
            }else if(o.getEstatus().equalsIgnoreCase(Database.SERVICIO_TERMINADO_EXITOSO)){
                v.findViewById(R.id.pnlStar).setVisibility(View.GONE);
                v.findViewById(R.id.pnlBtnCalifica).setVisibility(View.VISIBLE);
             }else {
                v.findViewById(R.id.pnlStar).setVisibility(View.GONE);
                v.findViewById(R.id.pnlBtnCalifica).setVisibility(View.GONE);
            }
            v.findViewById(R.id.btnCalificar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The service id lookup below needs the button to sit exactly two levels below
                    // a LinearLayout that also holds edtServicio in servicio_item_row.
                    fila=arg0;
                    // The service id is read from the row that contains the pressed button
                    int idservicio=Integer.parseInt(((TextView)((LinearLayout)fila.getParent().getParent()).findViewById(R.id.edtServicio)).getText().toString());
                    my_padre.Calificar(idservicio);
                }
            });
        }
        return v;
    }
}
