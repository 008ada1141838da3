/*
 * Reacts to the billing connection of the job's PurchaseHandler. A setup result with a nonzero a
 * field, or a lost connection, ends the job without rescheduling, while a zero result leaves the
 * job to the pass that onStartJob schedules.
 */
package app.soldavo.android.netblocker.billing;

import android.util.Log;

import main.BuilderErrorLogger;

import i1.c_2;
import i1.e_2;

public class SetupListener implements c_2 {
    public final BillingJobService.PurchaseHandler purchaseHandler;

    public SetupListener(BillingJobService.PurchaseHandler handler) {
        this.purchaseHandler = handler;
    }

    @Override
    public void a(e_2 billingResult) {
        // A null result is only logged; the job is neither finished nor rescheduled here.
        if (billingResult == null) {
            BuilderErrorLogger.appendAndLogError(new StringBuilder().append(purchaseHandler.logTag),
                    BillingManager.logTag, "onBillingSetupFinished:result null", "devuser_netblocker");
            return;
        }

        Log.d("devuser_netblocker", purchaseHandler.logTag + BillingManager.logTag + "onBillingSetupFinished:"
                + (purchaseHandler.billingHelper == null) + "," + billingResult.a + ", " + billingResult.b);
        // Only zero lets the job continue; any other value, negative or positive, ends it.
        if (billingResult.a != 0) {
            purchaseHandler.finishJob(false);
        }
    }

    @Override
    public void b() {
        Log.e("devuser_netblocker", purchaseHandler.logTag + BillingManager.logTag + "onBillingServiceDisconnected:"
                + (purchaseHandler.billingHelper == null));
        // A disconnect is not retried; finishJob(false) closes the helper and posts the finish
        // message, unless finishJob has already run.
        purchaseHandler.finishJob(false);
    }
}
