/*
 * Shows a map centred on the user's GPS position, marks stored taxi positions, fills the street
 * and house number by reverse geocoding, and starts a ride request in ServicioActivity. The map
 * arrives asynchronously, so InitMapa runs only once onMapReady delivers it, and location
 * listening, camera listening and taxi markers are set up there only when a location permission is
 * granted. onMyLocationChange centres and geocodes the first fix, then keeps latitud and longitud
 * current for the centre button and ValidaInfo. SolicitaTaxi validates the form, empties the
 * services and chat tables, then launches the request using the camera target as the pickup point.
 */
package com.altarix;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.altarix.clases.CustomFrameLayout;
import com.altarix.clases.TypefaceHelper;
import com.altarix.servicios.Database;

import java.util.List;

public class GetTaxiActivity extends AppCompatActivity implements
        GoogleMap.OnMyLocationChangeListener {

    /**
     * True until the first non-null location fix has centred the map; after that, fixes only
     * update latitud and longitud.
     */
    private boolean                 primeraVez  = true;
    /**
     * Map container that reports whether the user is touching it, so camera moves made by the
     * user's finger do not trigger a geocode.
     */
    private CustomFrameLayout       mapRoot     = null;
    /**
     * Set in onMapReady and null until the fragment delivers the map.
     */
    private GoogleMap               map;

    private EditText                edtDireccion;
    private EditText                edtNumCasa;
    /**
     * Taken from the second address line in CargaDireccion and sent to ServicioActivity under the
     * key "colonia".
     */
    private String                  colonia;
    /**
     * Last known fix, starting at 0; a 0 in either coordinate is read as "no fix yet" by the
     * centre button and ValidaInfo.
     */
    private double                  latitud;
    private double                  longitud;

    public static final int         NEW_GPS = 1;
    /**
     * Tags the ServicioActivity launch in GeneraSolicitud.
     */
    public static final int         SERVICIO_RESP = 2;
    public static final int         CALIFICAR_SERVICIO = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pnl_mapa);

        TypefaceHelper.typeface(this);

        edtDireccion = (EditText) findViewById(R.id.edtDireccion);
        edtNumCasa = (EditText) findViewById(R.id.edtNumCasa);
        mapRoot = (CustomFrameLayout) findViewById(R.id.map);

        // The fragment hands over the GoogleMap asynchronously, so nothing that uses map can run
        // before this callback.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map_view);

        if (mapFragment != null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap nMap) {
                    map = nMap;
                    if (map != null) {
                        InitMapa();
                    }
                }
            });
        }

        FloatingActionButton btnCenter = (FloatingActionButton) findViewById(R.id.btnCenter);
        btnCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Centers on the last GPS fix, not the camera, then fills the address from that
                // same point. Before the first fix there is no point to go to.
                if (latitud == 0 || longitud == 0)
                    return;
                CentraEnMapa(latitud, longitud);
                Location ubicacion = new Location("dummyprovider");
                ubicacion.setLatitude(latitud);
                ubicacion.setLongitude(longitud);
                CargaDireccion(ubicacion);
            }
        });
        Button btnGetTaxi = (Button) findViewById(R.id.btnGetTaxi);
        btnGetTaxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SolicitaTaxi();
            }
        });

        // The dialog appears if either the GPS or the network provider is off; it is skipped only
        // when both are on.
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!lm
                .isProviderEnabled(LocationManager.GPS_PROVIDER)
                || !lm
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("La configuración de su GPS");
            builder.setMessage("Por favor habilite todas las opciones de su GPS");

            // The only button opens the system location settings, and touching outside the dialog
            // does not dismiss it.
            builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });

            Dialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }
    }

    private void InitMapa() {
        // Hides the built-in my-location button; btnCenter replaces it and centres on the stored
        // fix instead.
        map.getUiSettings().setMyLocationButtonEnabled(false);

        // Without either location permission, the map gets no location layer, no location or
        // camera listener and no taxi markers.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
            map.setOnMyLocationChangeListener(this);
            // Geocodes the camera target on each non-touch move, so recentring through
            // CentraEnMapa refreshes the address fields.
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition arg0) {
                    // Only look up the address when the camera moved without the user touching the map
                    if (!mapRoot.IsTouched()) {
                        Location ubicacion = new Location("dummyprovider");
                        ubicacion.setLatitude(map.getCameraPosition().target.latitude);
                        ubicacion.setLongitude(map.getCameraPosition().target.longitude);

                        CargaDireccion(ubicacion);
                    }
                }
            });

            CargaUbicaciones();
        }
    }

    /**
     * Adds a taxi-icon marker for every row of posiciones at its LAT_TAXI/LON_TAXI pair; an empty
     * table adds no markers. Errors are printed, and the handles are closed in finally.
     */
    private void CargaUbicaciones() {
        Database db = null;
        SQLiteDatabase db_r = null;

        try {
            db = new Database(getApplicationContext());
            db_r = db.getReadableDatabase();

            Cursor c = db_r.rawQuery("select LAT_TAXI, LON_TAXI from posiciones", null);
            if (c.moveToFirst()) {
                do {
                    map.addMarker(new MarkerOptions()
                            .position(new LatLng(c.getDouble(c.getColumnIndex("LAT_TAXI")), c.getDouble(c.getColumnIndex("LON_TAXI"))))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_taxi)));

                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db_r.close();
            db.close();
        }
    }

    /**
     * Validation gates the rest: nothing is deleted or launched unless every field and the GPS fix
     * pass.
     */
    private void SolicitaTaxi() {
        if (ValidaInfo()) {
            LimpiaBasuritas();
            GeneraSolicitud();
        }
    }

    /**
     * Deletes every row of services and chat; it runs just before each new request is generated.
     */
    private void LimpiaBasuritas() {
        Database db = null;
        SQLiteDatabase db_w = null;

        try {
            db = new Database(this);
            db_w = db.getWritableDatabase();
            db_w.execSQL("delete from services");
            db_w.execSQL("delete from chat");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db_w.close();
            db.close();
        }
    }

    /**
     * Packs the form text and the camera target into extras for ServicioActivity, so the pickup
     * point is wherever the map is centred, not the GPS fix. The destination field is cleared once
     * it has been copied, so the next request needs a new destination.
     */
    private void GeneraSolicitud() {
        Intent intent = new Intent(this, ServicioActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("calle", ((EditText) findViewById(R.id.edtDireccion)).getText().toString());
        bundle.putString("destino", ((EditText) findViewById(R.id.edtDestino)).getText().toString());
        bundle.putString("numero", ((EditText) findViewById(R.id.edtNumCasa)).getText().toString());
        bundle.putString("colonia", colonia);
        bundle.putDouble("latitud", map.getCameraPosition().target.latitude);
        bundle.putDouble("longitud", map.getCameraPosition().target.longitude);

        intent.putExtras(bundle);
        ((EditText) findViewById(R.id.edtDestino)).setText("");

        startActivityForResult(intent, SERVICIO_RESP);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Checks in a fixed order and flags only the first failure: street, house number, destination,
     * then the GPS fix. For example, an empty street and an empty destination mark only the street
     * field.
     */
    private boolean ValidaInfo() {
        boolean retorno = true;

        if (((EditText) findViewById(R.id.edtDireccion)).getText().length() < 1) {
            ((EditText) findViewById(R.id.edtDireccion)).setError("Debe colocar la calle y colonia del lugar donde se encuentra");
            retorno = false;
        }else if (((EditText) findViewById(R.id.edtNumCasa)).getText().length() < 1) {
            ((EditText) findViewById(R.id.edtNumCasa)).setError("Debe colocar el número de la casa");
            retorno = false;
        }else if (((EditText) findViewById(R.id.edtDestino)).getText().length() < 1) {
            ((EditText) findViewById(R.id.edtDestino)).setError("Debe colocar el lugar donde lo llevaremos");
            retorno = false;
        }else if (latitud == 0 || longitud == 0) {
            Toast.makeText(this, "No se ha determinado por GPS su ubicación", Toast.LENGTH_LONG).show();
            retorno = false;
        }

        return retorno;
    }

    /**
     * Asks the geocoder for at most one match; it returns null for a null location, an empty
     * result or any exception from the lookup.
     */
    private Address getAddress(Location location) {
        Address retorno = null;
        if (location == null) {
            return null;
        }
        Geocoder gc = new Geocoder(this);
        try {
            List<Address> addresses = gc.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses.size() > 0) {
                retorno = addresses.get(0);
                Log.d("Taxi Client", "Info del lugar: " + retorno.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retorno;
    }

    private void CargaDireccion(Location location) {
        Address direccion = getAddress(location);
        // Line 1, when there is one, is read as the colonia; a result with no address line clears
        // all fields.
        if (null != direccion && direccion.getMaxAddressLineIndex() >= 0) {
            colonia = direccion.getMaxAddressLineIndex() > 0 ? direccion.getAddressLine(1) : "";
            // The thoroughfare fills the street field and the feature name fills the house-number
            // field.
            edtDireccion.setText(direccion.getThoroughfare());
            edtNumCasa.setText(direccion.getFeatureName());
        } else {
            colonia = "";
            edtDireccion.setText("");
            edtNumCasa.setText("");
        }
    }

    /**
     * Animates to the point at zoom 18, with bearing and tilt left at the builder defaults of 0.
     */
    private void CentraEnMapa(double my_lat, double my_lon) {
        LatLng target = new LatLng(my_lat, my_lon);
        CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.zoom(18f);
        builder.target(target);

        map.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
    }

    @Override
    public void onMyLocationChange(Location location) {
        // Only the first non-null fix moves the camera and fills the address; later fixes leave
        // the user's panning alone.
        if (primeraVez && location != null) {
            CentraEnMapa(location.getLatitude(), location.getLongitude());
            CargaDireccion(location);

            primeraVez = false;
        }
        if (location != null) {
            latitud = location.getLatitude();
            longitud = location.getLongitude();
        }
    }
}
