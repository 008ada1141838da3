/*
 * Starts a hide-ads purchase on click, passing one SKU from BillingManager.featureSkus and a
 * description built from a days format string.
 */
package settings.actions;

import android.content.DialogInterface;

import app.soldavo.android.netblocker.R;
import app.soldavo.android.netblocker.billing.BillingManager;
import app.soldavo.android.netblocker.setting.SettingsActivity;

import java.util.ArrayList;

public class HideAdsPurchaseListener implements DialogInterface.OnClickListener {

    public final SettingsActivity activity;

    public HideAdsPurchaseListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // 30 fills the days placeholder of hide_ads_for_ps_days.
        int threshold = 30;
        // get(8) needs featureSkus to be a list with at least nine entries.
        activity.startPurchase((String) ((ArrayList<?>) BillingManager.featureSkus).get(8), activity.context.getString(
                R.string.hide_ads_for_ps_days, threshold));
    }
}
