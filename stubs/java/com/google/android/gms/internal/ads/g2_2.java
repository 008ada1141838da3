// Stand-in for an internal Mobile Ads SDK ad object that
// norrelia.AdDestroyer destroys. The stand-in network never creates one; destroy() does nothing.
package com.google.android.gms.internal.ads;

public class g2_2 {

    public void destroy() {
    }
}
