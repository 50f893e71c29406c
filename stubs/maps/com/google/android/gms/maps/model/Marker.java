/*
 * Stand-in for Google Maps, a renderer that needs Google Play services on a device, which no
 * machine here has. Only the members that the app calls.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private final BitmapDescriptor icon;

    public Marker(MarkerOptions opciones) {
        this.position = opciones.position;
        this.icon = opciones.icon;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }
}
