/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: it keeps the SDK's names
 * for what the app calls and serves no ads.
 */
package com.google.android.gms.ads;

/** An ad request, made by its builder. */
public class AdRequest {

    /** The error code of a request that no ad fills. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
