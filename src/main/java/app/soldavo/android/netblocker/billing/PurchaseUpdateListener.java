/*
 * Receives purchase updates for the job's BillingManager and only logs the result's a and b
 * fields. The purchase list is ignored, so consume progress is tracked only through
 * ConsumeListener.
 */
package app.soldavo.android.netblocker.billing;

import android.util.Log;

import main.BuilderErrorLogger;

import com.android.billingclient.api.Purchase;

import i1.e_2;
import i1.j_2;

import java.util.List;

public class PurchaseUpdateListener implements j_2 {
    public final BillingJobService.PurchaseHandler purchaseHandler;

    public PurchaseUpdateListener(BillingJobService.PurchaseHandler handler) {
        this.purchaseHandler = handler;
    }

    @Override
    public void a(e_2 billingResult, List<Purchase> purchases) {
        // A null result is logged as an error and otherwise ignored, and the job keeps running.
        if (billingResult == null) {
            BuilderErrorLogger.appendAndLogError(new StringBuilder().append(purchaseHandler.logTag),
                    BillingManager.logTag, "onPurchasesUpdated:result null", "devuser_netblocker");
            return;
        }

        Log.d("devuser_netblocker", purchaseHandler.logTag + BillingManager.logTag + "onPurchasesUpdated:" + billingResult.a
                + ", " + billingResult.b);
    }
}
