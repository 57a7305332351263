/*
 * Answers device-type questions from the build type and from package-manager system features. Each
 * feature lookup is cached in a static Boolean, so only the first call queries the package
 * manager.
 */
package com.google.android.gms.common.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

public final class g {
    private static Boolean a;
    private static Boolean b;

    public static boolean a() {
        // The flag is read but does not affect the result.
        boolean ignored = com.google.android.gms.common.k.zzaxl;
        // True only when the build type is exactly "user".
        return "user".equals(Build.TYPE);
    }

    @TargetApi(20)
    public static boolean a(Context context) {
        // Computed once per process. Later calls ignore their context and return the cached
        // answer.
        if (a == null) {
            boolean isWatch = o.g() && context.getPackageManager().hasSystemFeature("android.hardware.type.watch");
            a = Boolean.valueOf(isWatch);
        }
        return a.booleanValue();
    }

    @TargetApi(24)
    public static boolean b(Context context) {
        return (o.i() || !a(context)) ? false : true;
    }

    public static boolean c(Context context) {
        if (b == null) {
            b = Boolean.valueOf(context.getPackageManager().hasSystemFeature("android.hardware.type.iot"));
        }
        return b.booleanValue();
    }
}
