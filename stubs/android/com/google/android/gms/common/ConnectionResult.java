// Stand-in for Google Play services' connection result: Play services is an app on the device that
// this host lacks. The stand-in client always connects, so nothing reports one.
package com.google.android.gms.common;

public final class ConnectionResult {

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
