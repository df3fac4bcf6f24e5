package com.zendavio.basebookingapp.tools;

import com.google.android.gms.maps.model.LatLng;

/**
 * A camera position (centre and zoom) as cached between map sessions.
 */
public class LatLngZoom {

    private double latitude;
    private double longitude;
    private float zoom;

    public LatLngZoom(double latitude, double longitude, float zoom) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.zoom = zoom;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    public float getZoom() {
        return zoom;
    }
}
