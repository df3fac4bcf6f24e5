// Stand-in for Google Play services' camera position: Play services is an app on the device that
// this host lacks. Target and zoom of the map camera.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
