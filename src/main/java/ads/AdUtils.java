package ads;

import android.content.Context;
import android.util.Log;

import app.prefs.PreferenceStore;

/**
 * The one decision whether ads show.
 */
public final class AdUtils {

    private AdUtils() {
    }

    /**
     * Ads show while show_ads is on (unset reads as on). Once it is off they stay off while the
     * hide-ads purchase holds or until the ad-free period earned by a rewarded ad
     * (hide_ads_expiration_time) is over; after that show_ads is switched back on, which also
     * tells the observers of show_ads to load the ads again.
     */
    public static boolean shouldShowAds(Context context, PreferenceStore preferences) {
        if (preferences.isShowAds()) {
            return true;
        }
        if (preferences.isPurchasedHideAds()) {
            return false;
        }
        if (System.currentTimeMillis() < preferences.getHideAdsExpirationTime()) {
            return false;
        }
        Log.d("appdev_netblocker", "AdUtils: shouldShowAds: hide-ads period over, ads on again");
        preferences.setShowAds(true);
        return true;
    }
}
