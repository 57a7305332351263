// Stand-in for the crash reporting kit (obfuscated as com.a.a.f), which cannot be had. A reported
// exception is printed to System.err instead of being sent.
package com.a.a;

public class f {

    public f() {
    }

    /**
     * Reports a caught exception that the app does not rethrow.
     */
    public static void a(Throwable t) {
        System.err.println("Non-fatal exception reported:");
        t.printStackTrace();
    }
}
