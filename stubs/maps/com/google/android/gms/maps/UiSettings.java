/*
 * Stand-in for Google Maps, a renderer that needs Google Play services on a device, which no
 * machine here has. Only the members that the app calls.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean myLocationButtonEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
