// Stand-in for the licence policy of Google Play's licensing library (obfuscated as
// com.google.android.a.a.k), which cannot be had. The stand-in licence server never allows access,
// so the policy has nothing to decide or store.
package com.google.android.a.a;

import android.content.Context;

import com.google.android.vending.licensing.AESObfuscator;

public class k {

    public k(Context context, AESObfuscator obfuscator) {
    }
}
