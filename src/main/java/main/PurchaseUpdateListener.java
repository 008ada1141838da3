package main;

import android.util.Log;

import app.soldavo.android.netblocker.MainActivity;
import app.soldavo.android.netblocker.billing.BillingManager;

import billingapi.PurchasesListener;
import billingapi.ResultInfo;

import com.android.billingclient.api.Purchase;

import java.util.List;

public class PurchaseUpdateListener implements PurchasesListener {
	/**
	 * The activity argument is not stored.
	 */
	public PurchaseUpdateListener(MainActivity mainActivity) {
	}

	@Override
	public void onPurchasesUpdated(ResultInfo billingResult, List<Purchase> purchases) {
		// Only the response code and message are logged, and the purchases list is ignored.
		Log.d("appdev_netblocker", "MainActivity:" + BillingManager.logTag + "onPurchasesUpdated:"
				+ billingResult.responseCode + ", " + billingResult.debugMessage);
	}
}
