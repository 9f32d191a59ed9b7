/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: it keeps the names that
 * the app calls and serves no ads.
 */
package com.google.android.gms.internal.ads;

import android.content.Context;

import com.google.android.gms.ads.n.c_2;

/** The SDK's initializer. */
public class zg2 {

    private static final zg2 INSTANCE = new zg2();

    public static zg2 c() {
        return INSTANCE;
    }

    /** Initialising needs nothing here, so the listener is called back at once. */
    public void a(Context context, String appId, c_2 listener) {
        if (listener != null) {
            listener.a(this);
        }
    }
}
