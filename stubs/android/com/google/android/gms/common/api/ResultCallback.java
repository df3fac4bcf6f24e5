// Stand-in for Google Play services' result callback: Play services is an app on the device that
// this host lacks.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {

    void onResult(R result);
}
