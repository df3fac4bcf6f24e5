// Stand-in for Google Play services' location listener: Play services is an app on the device that
// this host lacks.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);
}
