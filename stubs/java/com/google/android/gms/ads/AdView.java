// Stand-in for the Mobile Ads SDK banner view AdView. The stand-in ad network never fills:
// loadAd(request) loads nothing and the view stays empty and hidden.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
        setVisibility(View.GONE);
    }

    /** No ad is ever available. */
    public void loadAd(Object request) {
        setVisibility(View.GONE);
    }
}
