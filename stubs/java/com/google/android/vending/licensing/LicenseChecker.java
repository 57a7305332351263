// Stand-in for the licence checker of Google Play's licensing library
// (com.google.android.vending.licensing), which cannot be had. There is no licence server here: every
// check is refused as not licensed (561). The answer is posted to the main looper, so it arrives
// after checkAccess returns, as the library's answer from its service does.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.a.a.k;

public class LicenseChecker {
    /** Reason code for "not licensed". */
    private static final int NOT_LICENSED = 561;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, k policy, String publicKey) {
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(NOT_LICENSED);
            }
        });
    }

    /**
     * Answers not yet delivered are dropped.
     */
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
