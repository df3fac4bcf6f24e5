// Stand-in for Google Play services' analytics hit builders: an analytics service, not rebuilt
// here. Each builder collects the hit's fields into a map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Each builder keeps fields under plain names such as "category", unlike the Google library, which
 * keys them by Measurement Protocol parameters such as "&ec".
 */
public final class HitBuilders {

    private HitBuilders() {
    }

    private static class HitBuilder {

        private final Map<String, String> fields = new HashMap<>();

        HitBuilder(String hitType) {
            fields.put("hitType", hitType);
        }

        void put(String name, String value) {
            fields.put(name, value);
        }

        public Map<String, String> build() {
            return new HashMap<>(fields);
        }
    }

    public static class TimingBuilder extends HitBuilder {

        public TimingBuilder() {
            super("timing");
        }

        public TimingBuilder set(String name, String value) {
            put(name, value);
            return this;
        }

        public TimingBuilder setCategory(String category) {
            return set("category", category);
        }

        public TimingBuilder setVariable(String variable) {
            return set("variable", variable);
        }

        public TimingBuilder setLabel(String label) {
            return set("label", label);
        }

        public TimingBuilder setValue(long value) {
            return set("value", String.valueOf(value));
        }
    }

    public static class EventBuilder extends HitBuilder {

        public EventBuilder() {
            super("event");
        }

        public EventBuilder set(String name, String value) {
            put(name, value);
            return this;
        }

        public EventBuilder setCategory(String category) {
            return set("category", category);
        }

        public EventBuilder setAction(String action) {
            return set("action", action);
        }

        public EventBuilder setLabel(String label) {
            return set("label", label);
        }
    }
}
