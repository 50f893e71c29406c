/*
 * Stand-in for Google Maps, a renderer that needs Google Play services on a device, which no
 * machine here has. Only the members that the app calls.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the camera, the markers and the listeners; with my-location on, it follows the device's
 * GPS fixes from LocationManager.
 */
public class GoogleMap {
    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final Context contexto;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> marcadores = new ArrayList<>();
    private CameraPosition camara = new CameraPosition(new LatLng(0, 0), 2);
    private OnMyLocationChangeListener myLocationListener;
    private OnCameraChangeListener cameraListener;
    private final LocationListener gps = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (myLocationListener != null)
                myLocationListener.onMyLocationChange(location);
        }
    };

    GoogleMap(Context contexto) {
        this.contexto = contexto;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        LocationManager lm = (LocationManager) contexto.getSystemService(Context.LOCATION_SERVICE);
        if (enabled)
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gps, Looper.getMainLooper());
        else
            lm.removeUpdates(gps);
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camara;
    }

    public Marker addMarker(MarkerOptions opciones) {
        Marker marcador = new Marker(opciones);
        marcadores.add(marcador);
        return marcador;
    }

    public void moveCamera(CameraUpdate update) {
        camara = update.posicion;
        if (cameraListener != null)
            cameraListener.onCameraChange(camara);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }
}
