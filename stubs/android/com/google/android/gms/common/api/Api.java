// Stand-in for Google Play services' API key object: Play services is an app on the device that
// this host lacks. Marks an API that a GoogleApiClient is built with; the stand-in client serves
// every API.
package com.google.android.gms.common.api;

public final class Api {
}
