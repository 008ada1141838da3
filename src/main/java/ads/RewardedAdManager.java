package ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import app.ads.ui.InitializationListener;
import m1.o_2;

/**
 * Ad network start-up and rewarded ads. A reward reaches the listener only when a rewarded ad
 * was shown and watched to its end; the ad network has no ad to show, so it never does.
 */
public final class RewardedAdManager {

    /**
     * Screen a rewarded ad is shown over.
     */
    public interface AdHost {
    }

    private RewardedAdManager() {
    }

    public static void initialize(Context context, InitializationListener listener) {
        listener.onInitializationComplete("no ad network available");
    }

    public static void loadRewardedAd(Activity activity, String adUnitId, AdHost host, o_2 listener) {
        Log.d("appdev_netblocker", "RewardedAdManager: loadRewardedAd: no ad available");
    }
}
