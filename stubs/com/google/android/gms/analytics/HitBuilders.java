// Stand-in for Google Analytics' HitBuilders: each builder gives its hit's fields as a map, under
// the parameter names of the Measurement Protocol (&t hit type, &ec category, &ea action, &el label).
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

    /**
     * A screen view.
     */
    public static class AppViewBuilder {

        public Map<String, String> build() {
            Map<String, String> hit = new LinkedHashMap<String, String>();
            hit.put("&t", "screenview");
            return hit;
        }
    }

    /**
     * An event with category, action and label.
     */
    public static class EventBuilder {

        private final Map<String, String> hit = new LinkedHashMap<String, String>();

        public EventBuilder() {
            hit.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            hit.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("&el", label);
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<String, String>(hit);
        }
    }
}
