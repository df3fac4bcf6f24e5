// Stand-in for Google Play services' place prediction: Play services is an app on the device that
// this host lacks. One address found by Android's Geocoder.
package com.google.android.gms.location.places;

public final class AutocompletePrediction {

    private final String placeId;
    private final String description;

    public AutocompletePrediction(String placeId, String description) {
        this.placeId = placeId;
        this.description = description;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getDescription() {
        return description;
    }
}
