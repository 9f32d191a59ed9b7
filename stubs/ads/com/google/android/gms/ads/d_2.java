/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: it keeps the names that
 * the app calls and serves no ads.
 */
package com.google.android.gms.ads;

/** An ad request, made by its builder. */
public class d_2 {

    public static class a {
        public d_2 a() {
            return new d_2();
        }
    }
}
