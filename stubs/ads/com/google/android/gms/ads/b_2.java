/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: it keeps the names that
 * the app calls and serves no ads.
 */
package com.google.android.gms.ads;

/** The ad view's listener: d() when an ad loaded, a(int) when a load failed, a() when closed. */
public abstract class b_2 {
    public void d() {
    }

    public void a(int errorCode) {
    }

    public void a() {
    }
}
