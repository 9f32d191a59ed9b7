/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: it keeps the SDK's names
 * for what the app calls and serves no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** The ad view. */
public class AdView extends FrameLayout {

    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    /** The ad unit does not matter to a stand-in. */
    public void setAdUnitId(String unitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** No ad is ever served: the listener hears that the request went unfilled. */
    public void loadAd(AdRequest request) {
        if (listener != null) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    /** Would pause a loaded ad; none ever loads. */
    public void pause() {
    }
}
