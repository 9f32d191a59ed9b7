/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: it keeps the names that
 * the app calls and serves no ads.
 */
package com.google.android.gms.ads.n;

/** Told when initialising is complete. */
public interface c_2 {
    void a(Object status);
}
