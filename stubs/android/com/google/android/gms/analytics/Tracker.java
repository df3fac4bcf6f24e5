// Stand-in for Google Play services' analytics tracker: an analytics service, not rebuilt here.
// Keeps the hits it is given and sends nothing.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Tracker {

    private final List<Map<String, String>> hits = new ArrayList<>();

    Tracker() {
    }

    public void setAnonymizeIp(boolean anonymize) {
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }

    public synchronized void send(Map<String, String> hit) {
        hits.add(new HashMap<>(hit));
    }
}
