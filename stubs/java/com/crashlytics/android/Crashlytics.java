// Stand-in for the crash reporting kit (Crashlytics), which no registry serves. A reported
// exception is printed to System.err instead of being sent.
package com.crashlytics.android;

public class Crashlytics {

    public Crashlytics() {
    }

    /**
     * Reports a caught exception that the app does not rethrow.
     */
    public static void logException(Throwable t) {
        System.err.println("Non-fatal exception reported:");
        t.printStackTrace();
    }
}
