/*
 * Receives product events for the job's BillingManager and only logs them under the handler's tag;
 * unlike BillingActivity, it neither reads the products nor finishes anything when the query
 * fails.
 */
package app.soldavo.android.netblocker.billing;

import android.util.Log;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public class BillingLogListener implements BillingManager.ProductListener {
    /**
     * Held only for its logTag.
     */
    public final BillingJobService.PurchaseHandler purchaseHandler;

    public BillingLogListener(BillingJobService.PurchaseHandler handler) {
        purchaseHandler = handler;
    }

    @Override
    public void onProductDetails(List<SkuDetails> list) {
        Log.d("devuser_netblocker", purchaseHandler.logTag + "onProductsLoaded:" + (list == null ? "null" : list.size()));
    }

    @Override
    public void onQueryFailed() {
        Log.d("devuser_netblocker", purchaseHandler.logTag + "onFinishActivityNeeded");
    }
}
