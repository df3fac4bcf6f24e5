// Stand-in for Fabric: a crash-reporting service, not rebuilt here. Remembers that it was started;
// records and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private static Fabric instance;

    private Fabric() {
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric();
        }
        return instance;
    }
}
