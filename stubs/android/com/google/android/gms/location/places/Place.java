// Stand-in for Google Play services' place: Play services is an app on the device that this host
// lacks. Android's Geocoder gives a point but no viewport, so getViewport() is null.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class Place {

    private final LatLng latLng;

    public Place(LatLng latLng) {
        this.latLng = latLng;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public LatLngBounds getViewport() {
        return null;
    }
}
