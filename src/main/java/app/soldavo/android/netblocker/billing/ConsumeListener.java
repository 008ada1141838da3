/*
 * Receives consume responses as the fallbackListener of the job's BillingManager and updates
 * PurchaseHandler's counters. It ends the job when nothing is left pending or on certain error
 * codes, and starts another pass once every expected response has arrived.
 */
package app.soldavo.android.netblocker.billing;

import android.util.Log;

import i1.e_2;
import i1.g_2;

public class ConsumeListener implements g_2 {
    public final BillingJobService.PurchaseHandler purchaseHandler;

    public ConsumeListener(BillingJobService.PurchaseHandler handler) {
        purchaseHandler = handler;
    }

    @Override
    public void b(e_2 billingResult, String purchaseToken) {
        // Every response is counted, even one with a null result.
        purchaseHandler.consumedCount.set(purchaseHandler.consumedCount.get() + 1);
        if (billingResult != null) {
            Log.d("devuser_netblocker", purchaseHandler.logTag + BillingManager.logTag + "onConsumeResponse:" + purchaseHandler.consumedCount.get()
                    + "," + billingResult.a + ", " + billingResult.b);

            int responseCode = billingResult.a;
            switch (responseCode) {
                // Codes 0 and 8 both count as completed and mark the job handled. For example,
                // pending 2 becomes 1, and the next success reaches 0 and finishes the job without
                // rescheduling; codes not listed change no counter.
                case 0:
                case 8:
                    int pendingConsume = purchaseHandler.pendingConsumeCount.get() - 1;
                    Log.d("devuser_netblocker", purchaseHandler.logTag + BillingManager.logTag + "onConsumeResponse: completed: remain=" + pendingConsume);
                    purchaseHandler.jobHandled.set(true);
                    purchaseHandler.pendingConsumeCount.set(pendingConsume);
                    if (pendingConsume <= 0) {
                        Log.d("devuser_netblocker", purchaseHandler.logTag + BillingManager.logTag + "onConsumeResponse: done");
                        purchaseHandler.finishJob(false);
                    }
                    break;
                case -2:
                case 3:
                case -1:
                    purchaseHandler.finishJob(false);
                    break;
            }
        }

        // Once the responses reach the requested count, a new pass is scheduled with the remaining
        // pending count. For example, with 2 requested and both succeeding, finishJob has already
        // set cancelRequested, so startHandlingPurchases returns early.
        if (purchaseHandler.consumedCount.get() >= purchaseHandler.requestedConsumeCount.get()) {
            Log.d("devuser_netblocker", purchaseHandler.logTag + BillingManager.logTag + "onConsumeResponse: retry");
            purchaseHandler.startHandlingPurchases(purchaseHandler.pendingConsumeCount.get());
        }
    }
}
