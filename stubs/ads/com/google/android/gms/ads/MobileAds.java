/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: it keeps the SDK's names
 * for what the app calls and serves no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/** The SDK's initializer. */
public class MobileAds {

    /** Initialising needs nothing here, so the listener is called back at once, with no status. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (listener != null) {
            listener.onInitializationComplete(null);
        }
    }
}
