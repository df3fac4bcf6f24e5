// Stand-in for Google Play services' map callback: Play services is an app on the device that this
// host lacks.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
