// Stand-in for the analytics entry point of Google Play services (com.google.android.gms.analytics,
// obfuscated as c), which cannot be had. It hands out trackers that record nothing remote.
package com.google.android.gms.analytics;

import android.content.Context;

public final class c {
    private static c instance;

    private c() {
    }

    /**
     * One instance per process, like the library's.
     */
    public static c a(Context context) {
        if (instance == null) {
            instance = new c();
        }
        return instance;
    }

    /**
     * A new tracker; the configuration resource is not read, since nothing is sent anywhere.
     */
    public g a(int configResId) {
        return new g();
    }
}
