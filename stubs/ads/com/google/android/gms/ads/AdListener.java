/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: it keeps the SDK's names
 * for what the app calls and serves no ads.
 */
package com.google.android.gms.ads;

/** The ad view's listener. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
