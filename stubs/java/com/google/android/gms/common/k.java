// Stand-in for a class of the Google Play services common library (com.google.android.gms.common,
// obfuscated as k), which cannot be had. Only its static flag zzaxl, which
// com.google.android.gms.common.util.g reads, is here; it stays false.
package com.google.android.gms.common;

public final class k {
    public static boolean zzaxl;

    private k() {
    }
}
