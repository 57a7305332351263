// Stand-in for the licence check callback of Google Play's licensing library
// (com.google.android.vending.licensing), which cannot be had.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    /** The app may be used; the argument is the reason code. */
    void allow(int reason);

    /** The app may not be used; 561 means not licensed. */
    void dontAllow(int reason);

    /** The check could not be made; the argument is the error code. */
    void applicationError(int errorCode);
}
