// Stand-in for Google Play services' map projection: Play services is an app on the device that
// this host lacks. Web Mercator with 256 px tiles: at zoom z the world is 256 * 2^z pixels wide.
// A snapshot of camera and view size, so it may be read off the main thread.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public VisibleRegion getVisibleRegion() {
        double worldSize = worldSize(camera.zoom);
        double centerX = x(camera.target.longitude) * worldSize;
        double centerY = y(camera.target.latitude) * worldSize;
        double north = latitude(Math.max(0, centerY - height / 2.0) / worldSize);
        double south = latitude(Math.min(worldSize, centerY + height / 2.0) / worldSize);
        double west = -180;
        double east = 180;
        if (width < worldSize) {
            west = wrap(longitude((centerX - width / 2.0) / worldSize));
            east = wrap(longitude((centerX + width / 2.0) / worldSize));
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    static double worldSize(float zoom) {
        return 256 * Math.pow(2, zoom);
    }

    // Share of the world's width, 0 at 180 degrees west.
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    // Share of the world's height, 0 at the top edge (about 85 degrees north).
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return Math.max(0, Math.min(1, 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)));
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    private static double wrap(double longitude) {
        if (longitude < -180) {
            return longitude + 360;
        }
        if (longitude > 180) {
            return longitude - 360;
        }
        return longitude;
    }
}
