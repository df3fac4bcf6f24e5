// Stand-in for Google Play services' map polygon: Play services is an app on the device that this
// host lacks. Lives in its map's polygon list until removed; drawn by nothing.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polygon {

    private final Collection<Polygon> map;
    private final List<LatLng> points;

    public Polygon(Collection<Polygon> map, PolygonOptions options) {
        this.map = map;
        this.points = new ArrayList<>(options.getPoints());
    }

    public List<LatLng> getPoints() {
        return points;
    }

    // Shown until removed: nothing hides a polygon.
    public boolean isVisible() {
        return true;
    }

    public void remove() {
        map.remove(this);
    }
}
