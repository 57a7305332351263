// Stand-in for the crash reporting framework's entry point (Fabric), which no registry serves.
// It only remembers the kits it is started with; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public final class Fabric {
    private static Crashlytics[] kits;

    private Fabric() {
    }

    /**
     * Starts crash reporting for the application with the given kits.
     */
    public static void with(Context context, Crashlytics... kits) {
        Fabric.kits = kits;
    }
}
