// Stand-in for the platform version checks of the Google Play services common library
// (com.google.android.gms.common.util, obfuscated as o), which cannot be had. Its callers in
// util/g.java guard API 20 (g()) and API 24 (i()) code.
package com.google.android.gms.common.util;

import android.os.Build;

public final class o {
    private o() {
    }

    /** Running on API 20 or later. */
    public static boolean g() {
        return Build.VERSION.SDK_INT >= 20;
    }

    /** Running on API 24 or later. */
    public static boolean i() {
        return Build.VERSION.SDK_INT >= 24;
    }
}
