// Stand-in for Google Play services' API key object: Play services is an app on the device that
// this host lacks. Names an API that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
