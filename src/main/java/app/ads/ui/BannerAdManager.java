package app.ads.ui;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

/**
 * Banner of the settings and unblock screens. orientation is the one of the last load; loaded
 * is true only once a banner was filled, and listener hears of it.
 */
public class BannerAdManager {

    public final AdSize adSize;
    public int orientation;
    public boolean loaded;
    public AdListener listener;

    public BannerAdManager(AdSize adSize) {
        this.adSize = adSize;
    }

    /**
     * Requests a banner when show is true; returns whether one is available. The ad network has
     * none to give, so this is always false.
     */
    public boolean load(Activity activity, String adUnitId, boolean show, boolean option) {
        orientation = activity.getResources().getConfiguration().orientation;
        loaded = false;
        if (show) {
            Log.d("appdev_netblocker", "BannerAdManager: load: no ad available");
        }
        return false;
    }

    public void hide() {
    }

    public void destroy() {
        loaded = false;
    }
}
