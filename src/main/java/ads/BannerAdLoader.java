package ads;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdView;

/**
 * Banner of the main screen. adView exists only once the ad network has filled a banner;
 * adRequest is the request it was loaded with.
 */
public class BannerAdLoader {

    public final Activity activity;
    public AdView adView;
    public Object adRequest;

    public BannerAdLoader(Activity activity) {
        this.activity = activity;
    }

    /**
     * show false hides a shown banner. show true requests one; the ad network has none to give,
     * so nothing is added and the screen keeps its space.
     */
    public void load(boolean show) {
        if (!show) {
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
            return;
        }
        Log.d("appdev_netblocker", "BannerAdLoader: load: no ad available");
    }
}
