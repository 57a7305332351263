// Stand-in for the obfuscator of stored licence data in Google Play's licensing library
// (com.google.android.vending.licensing), which cannot be had. The stand-in stores no licence data,
// so it makes no key and keeps nothing.
package com.google.android.vending.licensing;

public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
