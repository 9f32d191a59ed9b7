/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: it keeps the names that
 * the app calls and serves no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** The ad view. */
public class g extends FrameLayout {

    /** The error code of a request that no ad fills. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private b_2 listener;

    public g(Context context) {
        super(context);
    }

    /** The ad unit does not matter to a stand-in. */
    public void a(String unitId) {
    }

    public void a(b_2 listener) {
        this.listener = listener;
    }

    /** No ad is ever served: the listener hears that the request went unfilled. */
    public void a(d_2 request) {
        if (listener != null) {
            listener.a(ERROR_CODE_NO_FILL);
        }
    }

    /** Would show a loaded ad; none ever loads. */
    public void b() {
    }
}
