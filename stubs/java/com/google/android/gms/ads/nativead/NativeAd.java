// Stand-in for the Mobile Ads SDK native ad NativeAd. The stand-in network never fills, so no
// instance is ever created by the app; destroy() does nothing.
package com.google.android.gms.ads.nativead;

public class NativeAd {

    public void destroy() {
    }
}
