// Stand-in for the analytics tracker of Google Play services (com.google.android.gms.analytics,
// obfuscated as g), which cannot be had. It keeps the screen name and the last hit in memory only.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class g {
    private String screenName;
    private Map<String, String> lastHit;

    g() {
    }

    /**
     * Sets the screen name that later hits carry.
     */
    public void a(String screen) {
        screenName = screen;
    }

    /**
     * "Sends" a hit built by one of the d builders: it is kept as the last hit, nothing more.
     */
    public void a(Map<String, String> hit) {
        Map<String, String> copy = new HashMap<>(hit);
        if (screenName != null) {
            copy.put("screen", screenName);
        }
        lastHit = copy;
    }
}
