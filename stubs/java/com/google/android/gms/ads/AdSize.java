// Stand-in for the Mobile Ads SDK ad size AdSize with its constant MEDIUM_RECTANGLE (300x250).
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    public final int width;
    public final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
