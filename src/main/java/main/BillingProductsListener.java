/*
 * Only logs billing callbacks: product details are logged by list size, or the word null when the
 * list is null, and a failed query writes one fixed debug line. The activity given to the
 * constructor is not kept.
 */
package main;

import android.util.Log;

import app.soldavo.android.netblocker.MainActivity;
import app.soldavo.android.netblocker.billing.BillingManager;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public class BillingProductsListener implements BillingManager.ProductListener {
	public BillingProductsListener(MainActivity mainActivity) {
	}

	@Override
	public void onProductDetails(List<SkuDetails> skuDetails) {
		// The null check lets a null list still produce a log line instead of a
		// NullPointerException from size().
		Log.d("appdev_netblocker",
				"MainActivity:" + "onProductsLoaded:" + (skuDetails == null ? "null" : skuDetails.size()));
	}

	@Override
	public void onQueryFailed() {
		Log.d("appdev_netblocker", "MainActivity:" + "onFinishActivityNeeded");
	}
}
