// Stand-in for Google Play services' map marker: Play services is an app on the device that this
// host lacks. Lives in its map's marker list until removed; drawn by nothing. Each marker is its
// own key (identity equals/hashCode), as the map hands out one object per added marker.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    private final Collection<Marker> map;
    private LatLng position;

    public Marker(Collection<Marker> map, MarkerOptions options) {
        this.map = map;
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
    }

    public void remove() {
        map.remove(this);
    }
}
