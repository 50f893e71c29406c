/*
 * Shows a map centered on the device's location, keeps the pickup street and number fields filled
 * by reverse geocoding, and packs a taxi request for ServicioActivity. The first location fix
 * centers the camera and fills the address; later fixes only update latitud and longitud. Camera
 * moves refill the address while mapRoot reports no touch. The center button and the request
 * button both need a non-zero fix, so without location permission, when no listener is registered,
 * neither goes further. The map arrives asynchronously, and InitMapa runs only once it does.
 */
package com.altarix;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.altarix.clases.CustomFrameLayout;
import com.altarix.clases.TypefaceHelper;

import java.util.List;

public class TeyFragment extends Fragment implements GoogleMap.OnMyLocationChangeListener{
    private View rootView= null;
    private GoogleMap map;
    private EditText edtDireccion;
    private EditText edtNumCasa;
    /**
     * True until the first non-null fix, so the automatic centering happens only once.
     */
    private boolean primeraVez=true;
    /**
     * Last fix from the my-location layer, shared with longitud; 0 means no fix yet, and both
     * buttons check for that.
     */
    private double latitud;
    private double longitud;
    /**
     * Second address line of the last geocoded address, or empty; it is sent with the request.
     */
    private String colonia;
    private CustomFrameLayout mapRoot=null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inhibe la recreación del view
        if (rootView != null) {
            // If a view from an earlier call is still attached, it is detached from its parent
            // before a new one is inflated into rootView.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        try {
            rootView = inflater.inflate(R.layout.pnl_mapa, container, false);
            // Crea la fuente para todos los objetos
            TypefaceHelper.typeface(rootView);
            // Crea accesos directos a objetos
            edtDireccion=(EditText)rootView.findViewById(R.id.edtDireccion);
            edtNumCasa=(EditText)rootView.findViewById(R.id.edtNumCasa);
            mapRoot=(CustomFrameLayout)rootView.findViewById(R.id.map);
            // Carga el mapa
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.map_view);
            // getMapAsync delivers the map later, so map stays null until the callback runs and
            // InitMapa waits for it.
            if (mapFragment != null) {
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                     @Override public void onMapReady(GoogleMap googleMap) {
                         map = googleMap;
                         if (map != null) {
                             // The Map is verified. It is now safe to manipulate the map.
                             InitMapa();
                         }
                     }
                });
            }
            // CONFIGURA LOS EVENTOS DE LOS OBJETOS AQUI ...
            FloatingActionButton fab=(FloatingActionButton)rootView.findViewById(R.id.btnCenter);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No fix yet, which also means no map yet: there is no point to go to
                    if (latitud == 0 || longitud == 0)
                        return;
                    // The camera moves to the stored fix, and the address is geocoded from the
                    // same point right away instead of waiting for the camera listener.
                    CentraEnMapa(latitud, longitud);
                    Location ubicacion = new Location("dummyprovider");
                    ubicacion.setLatitude(latitud);
                    ubicacion.setLongitude(longitud);
                    CargaDireccion(ubicacion);
                }
            });
            Button btnTaxi=(Button) rootView.findViewById(R.id.btnGetTaxi);
            btnTaxi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SolicitaTaxi();
                }
            });
            // Verifica que el GPS este activado
            LocationManager lm = (LocationManager)rootView.getContext().getSystemService(Context.LOCATION_SERVICE);
            // The dialog appears if either the GPS or the network provider is off, not only when
            // both are.
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // notify user
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                builder.setTitle("La configuración de su GPS");
                builder.setMessage("Por favor habilite todas las opciones de su GPS");
                builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
                android.support.v7.app.AlertDialog alertDialog = builder.create();
                // Touching outside does not dismiss the dialog; Aceptar opens the system location
                // settings.
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
        } catch (InflateException e) {
            e.printStackTrace();
        }
        // If inflation fails, the view from the previous call is returned, or null on the first
        // call.
        return rootView;
    }

    private void InitMapa() {
        // Deshabilita el botón propio del mapa para ir a mi ubicación
        map.getUiSettings().setMyLocationButtonEnabled(false);
        // Either fine or coarse permission is enough. With neither, the my-location layer and both
        // listeners stay off.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
            map.setOnMyLocationChangeListener(this);
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    // Address lookups on camera moves happen only while mapRoot.IsTouched()
                    // returns false.
                    if(!mapRoot.IsTouched()) {
                        Location ubicacion = new Location("dummyprovider");
                        ubicacion.setLatitude(map.getCameraPosition().target.latitude);
                        ubicacion.setLongitude(map.getCameraPosition().target.longitude);
                        CargaDireccion(ubicacion);
                    }
                }
            });
        }
    }

    private void SolicitaTaxi(){
        if(ValidaInfo())
            GeneraSolicitud();
    }

    // Genera una solicitud de Taxi y abre la pantalla de servicio
    private void GeneraSolicitud(){
        Intent intent=new Intent(getActivity(),ServicioActivity.class); // La información se le agrega por Bundle
        Bundle bDatos = new Bundle();
        bDatos.putString("calle", ((EditText)rootView.findViewById(R.id.edtDireccion)).getText().toString());
        bDatos.putString("destino", ((EditText)rootView.findViewById(R.id.edtDestino)).getText().toString());
        bDatos.putString("numero", ((EditText)rootView.findViewById(R.id.edtNumCasa)).getText().toString());
        bDatos.putString("colonia", colonia);
        // The coordinates sent are the camera target, which can differ from the stored fix in
        // latitud and longitud once the map has been moved.
        bDatos.putDouble("latitud", map.getCameraPosition().target.latitude);
        bDatos.putDouble("longitud", map.getCameraPosition().target.longitude);
        intent.putExtras(bDatos);
        ((EditText)rootView.findViewById(R.id.edtDestino)).setText("");
        startActivityForResult (intent, 2);  // LLAMADO DE LA PANTALLA DE SERVICIO. ATENCION AL USUARIO.
    }

    /**
     * Results for request code 2 arrive here and are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Checks stop at the first failure, so only one error is shown. For example, with street and
     * number both empty, only the street field gets an error. The fix check comes last and shows a
     * toast instead of a field error.
     */
    private boolean ValidaInfo(){
        boolean valido=true;
        if(((EditText)rootView.findViewById(R.id.edtDireccion)).getText().length()<1){
            valido=false;
            ((EditText)rootView.findViewById(R.id.edtDireccion)).setError("Debe colocar la calle y colonia del lugar donde se encuentra");
        }
        else if(((EditText)rootView.findViewById(R.id.edtNumCasa)).getText().length()<1){
            valido=false;
            ((EditText)rootView.findViewById(R.id.edtNumCasa)).setError("Debe colocar el número de la casa");
        }
        else if(((EditText)rootView.findViewById(R.id.edtDestino)).getText().length()<1){
            valido=false;
            ((EditText)rootView.findViewById(R.id.edtDestino)).setError("Debe colocar el lugar donde lo llevaremos");
        }
        else if(latitud==0 || longitud==0) {
            valido=false;
            Toast.makeText(getActivity(), "No se ha determinado por GPS su ubicación", Toast.LENGTH_LONG).show();
        }
        return valido;
    }

    // Obtiene la dirección correspondiente a una ubicación particular
    private Address getAddress(Location location){
        // Returns null for a null location, for no match or on any geocoder exception; otherwise
        // it returns the single result requested.
        Address address=null;
        if(location==null)
            return  address;
        Geocoder geocoder = new Geocoder(getActivity());
        try {
            List<Address> addressList = geocoder.getFromLocation(location.getLatitude(),location.getLongitude(),1);
            if(addressList.size()>0) {
                address=addressList.get(0);
                Log.d("Taxi Client","Info del lugar: "+address.toString());
            }
        } catch (Exception e) { e.printStackTrace(); }
        return address;
    }

    // Carga la dirección especifica de la ubicación a los objetos
    private void CargaDireccion(Location location){
        Address direccion=getAddress(location);
        // An address with no lines counts as no address. For example, a max index of 0 gives an
        // empty colonia but still fills street and number.
        if(direccion!=null && direccion.getMaxAddressLineIndex()>=0) {
            colonia = direccion.getMaxAddressLineIndex()>0 ? direccion.getAddressLine(1) : "";
            edtDireccion.setText(direccion.getThoroughfare()); // Calle de la dirección
            edtNumCasa.setText(direccion.getFeatureName());
        }
        else{
            // Clearing all three fields keeps text from a previous point from being sent with a
            // new one.
            colonia="";
            edtDireccion.setText("");
            edtNumCasa.setText("");
        }
    }

    // Centra el mapa en la ubicación especificada "en el punto ..."
    private void CentraEnMapa(double my_lat,double my_lon){
        // Zoom 18 and the target are applied together in one animated move.
        LatLng coordinate = new LatLng(my_lat, my_lon);
        CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.zoom( 18f );
        builder.target(coordinate);
        map.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
    }

    @Override
    public void onMyLocationChange(Location location) {
        // Centering and address loading run only on the first non-null fix. Every non-null fix,
        // that one included, updates the stored coordinates.
        if(primeraVez && location!=null) {
            CentraEnMapa(location.getLatitude(), location.getLongitude()); // Para que se vea el punto ...
            // Actualiza la direccion
            CargaDireccion(location);
            primeraVez=false;
        }
        if(location!=null) {
            latitud=location.getLatitude();
            longitud=location.getLongitude();
        }
    }
}
