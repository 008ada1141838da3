package app.soldavo.android.netblocker.setting;

/**
 * Started by SettingsActivity.startPurchase on a new thread while products have not loaded yet:
 * waits until a billing outcome marks them loaded (at most about TIMEOUT_MILLIS), then launches the
 * purchase on the UI thread. launchPurchase handles a missing product list itself.
 */
public class PurchaseLaunchTask implements Runnable {
    public static final long TIMEOUT_MILLIS = 10000;

    public final SettingsActivity activity;
    public final String featureSku;
    public final String featureName;

    public PurchaseLaunchTask(SettingsActivity activity, String featureSku, String featureName) {
        this.activity = activity;
        this.featureSku = featureSku;
        this.featureName = featureName;
    }

    @Override
    public void run() {
        for (long waited = 0; !activity.productsLoaded && waited < TIMEOUT_MILLIS; waited += 100) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    activity.launchPurchase(featureSku, featureName);
                }
            }
        });
    }
}
