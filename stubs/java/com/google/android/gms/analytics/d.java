// Stand-in for the hit builders of Google Play services analytics (com.google.android.gms.analytics,
// obfuscated as d with the nested d_2 event, a_2 screen view and b exception builders), which cannot
// be had. Each builder only fills a map of plain keys for the stand-in tracker g.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class d {
    private d() {
    }

    /**
     * Event hit: category, action, optional label, value.
     */
    public static class d_2 {
        private final Map<String, String> hit = new HashMap<>();

        public d_2() {
            hit.put("type", "event");
        }

        public d_2 b(String category) {
            hit.put("category", category);
            return this;
        }

        public d_2 a(String action) {
            hit.put("action", action);
            return this;
        }

        public d_2 c(String label) {
            hit.put("label", label);
            return this;
        }

        public d_2 a(long value) {
            hit.put("value", Long.toString(value));
            return this;
        }

        public Map<String, String> a() {
            return new HashMap<>(hit);
        }
    }

    /**
     * Screen view hit; the screen name comes from the tracker.
     */
    public static class a_2 {
        private final Map<String, String> hit = new HashMap<>();

        public a_2() {
            hit.put("type", "screenview");
        }

        public Map<String, String> a() {
            return new HashMap<>(hit);
        }
    }

    /**
     * Exception hit: description and whether it was fatal.
     */
    public static class b {
        private final Map<String, String> hit = new HashMap<>();

        public b() {
            hit.put("type", "exception");
        }

        public b a(String description) {
            hit.put("description", description);
            return this;
        }

        public b a(boolean fatal) {
            hit.put("fatal", Boolean.toString(fatal));
            return this;
        }

        public Map<String, String> a() {
            return new HashMap<>(hit);
        }
    }
}
