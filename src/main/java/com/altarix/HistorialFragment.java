/*
 * Lists finished services from the local database in a pull-to-refresh list and relays rating
 * requests to the host activity. CargaServicios refills the shared list from the services table
 * and tells the ServiciosAdapter to redraw. It runs on creation, on each swipe refresh, and
 * whenever a launched activity returns a result. The host must implement OnCalificar, which
 * onAttach enforces, and Calificar passes a service id through to it. When there are no rows, a
 * centred message view added next to the list is shown instead.
 */
package com.altarix;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altarix.clases.TypefaceHelper;
import com.altarix.servicios.Database;
import com.altarix.servicios.ServiciosAdapter;
import com.altarix.servicios.ServiciosCls;

import java.util.ArrayList;
import java.util.List;

public class HistorialFragment extends ListFragment {


    public interface OnCalificar {
        public void onCalificar(int idservice);
    }
    ServiciosAdapter adapter;
    OnCalificar mCallback;
    /**
     * Given to the adapter at construction; CargaServicios clears and refills this same instance
     * rather than replacing it.
     */
    List<ServiciosCls> list = new ArrayList<ServiciosCls>();
    SwipeRefreshLayout panel = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        adapter = new ServiciosAdapter(getActivity(), this , list);
        setListAdapter(adapter);
        CargaServicios();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pnl_history, null);
        panel = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        panel.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
            }
        });

        return view;
    }

    /**
     * Posts the reload with zero delay so it runs on a later turn of the looper, then stops the
     * refresh spinner.
     */
    private void refreshContent() {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CargaServicios();
                panel.setRefreshing(false);
            }
        }, 0);

    }

    /**
     * Throws ClassCastException at attach time if the host lacks OnCalificar, so Calificar can
     * call mCallback without a type check.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnCalificar) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Relays the service id to the host activity captured in onAttach.
     */
    public void Calificar(int idservice){
        mCallback.onCalificar(idservice);
    }

    /**
     * Builds a hidden, centred grey message and adds it to the list view's parent so that
     * setEmptyView can show it when the list has no rows. It needs the list view to exist, which
     * is why it is called from onActivityCreated.
     */
    private TextView noItems(String empty_info) {
        final TextView empty = new TextView(getActivity());
        TypefaceHelper.typeface(empty);
        empty.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        empty.setTextColor(Color.parseColor("#757575"));
        empty.setText(empty_info);
        empty.setTextSize(16);
        empty.setVisibility(View.GONE);
        empty.setGravity(Gravity.CENTER);
        ((ViewGroup) getListView().getParent()).addView(empty);

        return empty;
    }

    public void Log(String data) {
        Log.d("Taxi TCP Client", data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CargaServicios();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setEmptyView(noItems(getResources().getString(R.string.empty_info)));
    }

    private void CargaServicios() {
        Log.d("Taxis", "Se actualiza los servicios ...");

        Database d_b = new Database(getActivity());
        SQLiteDatabase db = d_b.getReadableDatabase();
        SQLiteDatabase dbw = d_b.getWritableDatabase();
        // Selects only services with ESTATUS 'T' and a non-empty TAXISTA, newest FECHA_SERVICIO
        // first.
        Cursor c = db.rawQuery(" select * from services where ESTATUS = 'T'  and TAXISTA <> '' ORDER BY FECHA_SERVICIO DESC", null);
        // Cleared before reading so that each reload replaces the rows instead of appending to
        // them.
        list.clear();
        int count = 0;

        if (c.moveToFirst()) {
            do {
                count ++;
                list.add(new ServiciosCls(
                        c.getInt(c.getColumnIndex("IDSERVICIO")),
                        c.getString(c.getColumnIndex("TAXISTA")),
                        c.getString(c.getColumnIndex("FOTO_TAXISTA")),
                        c.getLong(c.getColumnIndex("FECHA_SERVICIO")),
                        c.getString(c.getColumnIndex("AUTO")),
                        c.getString(c.getColumnIndex("PLACAS")),
                        c.getDouble(c.getColumnIndex("CALIFICACION")),
                        c.getString(c.getColumnIndex("ESTATUS"))));
                Log.d("Taxis", "Se carga el servicio: " + count);
            }while(c.moveToNext());
        }

        c.close();
        db.close();
        dbw.close();
        d_b.close();
        adapter.CargarInformacion();
        adapter.notifyDataSetChanged();
    }
}
