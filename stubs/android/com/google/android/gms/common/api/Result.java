// Stand-in for Google Play services' call result: Play services is an app on the device that this
// host lacks.
package com.google.android.gms.common.api;

public interface Result {

    Status getStatus();
}
