package ads;

import android.app.Activity;
import android.util.Log;

/**
 * Interstitial ad of the main screen. orientation is the one of the last load; loaded is true
 * only while a filled ad is held.
 */
public class InterstitialAdManager {

    public int orientation;
    public boolean loaded;

    public InterstitialAdManager() {
    }

    /**
     * Requests an ad when show is true. The ad network has none to give, so loaded stays false
     * and nothing is shown.
     */
    public void load(Activity activity, String adUnitId, boolean show, boolean donated) {
        orientation = activity.getResources().getConfiguration().orientation;
        loaded = false;
        if (show) {
            Log.d("appdev_netblocker", "InterstitialAdManager: load: no ad available");
        }
    }

    public void hide() {
        loaded = false;
    }

    public void destroy() {
        loaded = false;
    }
}
