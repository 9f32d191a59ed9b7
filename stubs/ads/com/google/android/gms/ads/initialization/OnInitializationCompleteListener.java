/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: it keeps the SDK's names
 * for what the app calls and serves no ads.
 */
package com.google.android.gms.ads.initialization;

/** Told when initialising is complete. */
public interface OnInitializationCompleteListener {
    void onInitializationComplete(Object status);
}
