/*
 * Serializable float coordinate with altitude that converts to an Android Location or a Maps
 * LatLng. Both conversions pass latitude and longitude through isValidLatLng and fall back to 0, 0
 * when the pair is out of range; altitude is not carried over.
 */
package com.zendavio.cocosoftrestapi.entities;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class GPSPosition implements Serializable {

    private static final long serialVersionUID = -2726329058259369491L;
    
    private float latitude;
    private float longitude;
    private float altitude;

    public GPSPosition() {}
    
    public Location toLocation() {
        // The Location gets an empty provider name.
        Location result = new Location("");
        if (isValidLatLng(latitude, longitude)) {
            result.setLatitude(latitude);
            result.setLongitude(longitude);
        } else {
            result.setLatitude(0.0);
            result.setLongitude(0.0);
        }
        return result;
    }

    public static boolean isValidLatLng(double latitude, double longitude){
        boolean result = true;
        // Bounds are inclusive: latitude 90 and longitude -180 pass, while latitude 95 or
        // longitude 181 fail.
        if(latitude < -90.0
                || latitude > 90.0
                || longitude < -180.0
                || longitude > 180.0){
            result = false;
        }
        return result;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public float getAltitude() {
        return altitude;
    }
    
    public LatLng toLatLng() {
    	if (!isValidLatLng(latitude, longitude)) {
    		// Out-of-range input, e.g. latitude 95 with longitude 10, maps to LatLng(0, 0) rather
    		// than raising an error.
    		return new LatLng(0.0, 0.0);
    	} else {
        	return new LatLng(latitude, longitude);
    	}
        
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // All three values feed the hash through floatToIntBits, the same bit patterns that equals
        // compares, which keeps the two consistent.
        result = prime * result + Float.floatToIntBits(altitude);
        result = prime * result + Float.floatToIntBits(latitude);
        result = prime * result + Float.floatToIntBits(longitude);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        GPSPosition other = (GPSPosition) obj;
        // Because bit patterns are compared, 0.0 and -0.0 differ here and NaN equals NaN, unlike
        // with the == operator.
        if (Float.floatToIntBits(altitude) != Float
                .floatToIntBits(other.altitude))
            return false;
        if (Float.floatToIntBits(latitude) != Float
                .floatToIntBits(other.latitude))
            return false;
        if (Float.floatToIntBits(longitude) != Float
                .floatToIntBits(other.longitude))
            return false;
        return true;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("GPSPosition [latitude=");
        builder.append(latitude);
        builder.append(", longitude=");
        builder.append(longitude);
        builder.append(", altitude=");
        builder.append(altitude);
        builder.append("]");
        return builder.toString();
    }
}
