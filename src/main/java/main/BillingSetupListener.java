/*
 * Handles the billing helper's callbacks through the activity it holds. Method a logs its result
 * and, when field a is 0, refreshes the purchase cache and then queries all purchases. Method b
 * only logs an error line. Both read the activity's billingHelper field when they are called, so
 * it may still be null.
 */
package main;

import android.util.Log;

import app.soldavo.android.netblocker.MainActivity;
import app.soldavo.android.netblocker.billing.BillingManager;

import i1.c_2;
import i1.e_2;

public class BillingSetupListener implements c_2 {
	public final MainActivity activity;

	public BillingSetupListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void a(e_2 billingResult) {
		Log.d("appdev_netblocker",
				"MainActivity:" + BillingManager.logTag + "onBillingSetupFinished:" + (this.activity.billingHelper == null) + ","
						+ billingResult.a + ", " + billingResult.b);
		// Any other value of a gets only the log line above, with no retry here.
		if (billingResult.a == 0) {
			try {
				BillingManager billingHelper = this.activity.billingHelper;
				if (billingHelper != null) {
					billingHelper.refreshPurchaseCache();
					this.activity.billingHelper.queryAllPurchases(true);
				}
			} catch (Exception e) {
				// An exception from the refresh or the query is logged under the recheckPurchases
				// label rather than passed back to the caller.
				BuilderErrorLogger.appendAndLogError(new StringBuilder("MainActivity:"), BillingManager.logTag,
						"onBillingSetupFinished:recheckPurchases: ", e, "appdev_netblocker");
			}
		}
	}

	@Override
	public void b() {
		Log.e("appdev_netblocker",
				"MainActivity:" + BillingManager.logTag + "onBillingServiceDisconnected:" + (this.activity.billingHelper == null));
	}
}
