// Stand-in for Flurry: an analytics service, not rebuilt here. Records and sends nothing.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
    }
}
