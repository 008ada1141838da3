package app.ads.ui;

import android.util.Log;

/**
 * Logs the outcome of the ad network's start-up under logPrefix.
 */
public class InitializationListener {

    public final String logPrefix;

    public InitializationListener(String logPrefix) {
        this.logPrefix = logPrefix;
    }

    public void onInitializationComplete(String status) {
        Log.d("appdev_netblocker", logPrefix + AdUtils.logTag + "initialize: " + status);
    }
}
