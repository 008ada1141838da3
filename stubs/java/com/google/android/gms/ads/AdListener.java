// Stand-in for the Mobile Ads SDK ad listener AdListener. The stand-in network never fills, so
// onAdLoaded() is never called.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
