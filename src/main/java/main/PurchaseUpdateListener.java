/*
 * Logs each purchase update with the two fields a and b of the result object. The purchase list
 * and the activity given to the constructor are not used.
 */
package main;

import android.util.Log;

import app.soldavo.android.netblocker.MainActivity;
import app.soldavo.android.netblocker.billing.BillingManager;

import i1.e_2;
import i1.j_2;

import com.android.billingclient.api.Purchase;

import java.util.List;

public class PurchaseUpdateListener implements j_2 {
	public PurchaseUpdateListener(MainActivity mainActivity) {
	}

	@Override
	public void a(e_2 billingResult, List<Purchase> purchases) {
		Log.d("appdev_netblocker", "MainActivity:" + BillingManager.logTag + "onPurchasesUpdated:"
				+ billingResult.a + ", " + billingResult.b);
	}
}
