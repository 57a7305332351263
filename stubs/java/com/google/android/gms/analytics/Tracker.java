// Stand-in for the analytics tracker of Google Play services (Tracker); see GoogleAnalytics. It keeps
// the screen name and the last hit in memory only.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private String screenName;
    private Map<String, String> lastHit;

    Tracker() {
    }

    /**
     * Sets the screen name that later hits carry.
     */
    public void setScreenName(String screen) {
        screenName = screen;
    }

    /**
     * "Sends" a hit built by one of the HitBuilders: it is kept as the last hit, nothing more.
     */
    public void send(Map<String, String> hit) {
        Map<String, String> copy = new HashMap<>(hit);
        if (screenName != null) {
            copy.put("screen", screenName);
        }
        lastHit = copy;
    }
}
