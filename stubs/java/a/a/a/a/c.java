// Stand-in for the crash reporting framework's entry point (obfuscated as a.a.a.a.c), which cannot
// be had. It only remembers the kits it is started with; nothing is sent anywhere.
package a.a.a.a;

import android.content.Context;

import com.a.a.f;

public final class c {
    private static f[] kits;

    private c() {
    }

    /**
     * Starts crash reporting for the application with the given kits.
     */
    public static void a(Context context, f... kits) {
        c.kits = kits;
    }
}
