// Stand-in for Google Play services' visible map region: Play services is an app on the device
// that this host lacks. Worked out by the stand-in Projection.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
