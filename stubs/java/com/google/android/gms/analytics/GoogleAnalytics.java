// Stand-in for the analytics entry point of Google Play services (GoogleAnalytics): the real library
// sends hits over the network, which this machine has not. It hands out trackers that record nothing
// remote.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    /**
     * One instance per process, like the library's.
     */
    public static GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * A new tracker; the configuration resource is not read, since nothing is sent anywhere.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
