package com.zendavio.basebookingapp.tools;

import android.location.Location;

import com.zendavio.cocosoftrestapi.entities.GPSPosition;
import com.zendavio.cocosoftrestapi.entities.MapElement;

import java.util.Comparator;

/**
 * Orders map elements nearest first from the given location. Elements without a position come
 * last. Without a location every element compares equal, so a stable sort keeps the order.
 */
public class MapElementComparator implements Comparator<MapElement> {

    private Location location;

    public MapElementComparator(Location location) {
        this.location = location;
    }

    @Override
    public int compare(MapElement first, MapElement second) {
        if (location == null) {
            return 0;
        }
        return Float.compare(distanceTo(first), distanceTo(second));
    }

    private float distanceTo(MapElement mapElement) {
        GPSPosition position = mapElement.getGPSPosition();
        return position != null ? location.distanceTo(position.toLocation()) : Float.MAX_VALUE;
    }
}
