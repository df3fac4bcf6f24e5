// Stand-in for Google Play services' place type filter: Play services is an app on the device that
// this host lacks. The app passes none; the stand-in Geocoder search has no place types.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {
}
