// Stand-in for Google Play services' marker image: Play services is an app on the device that this
// host lacks. Nothing draws it.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
