package app.ads.ui;

/**
 * Log prefix of the ad code. The decision whether ads show is ads.AdUtils.shouldShowAds.
 */
public final class AdUtils {

    public static final String logTag = "MobileAds: ";

    private AdUtils() {
    }
}
