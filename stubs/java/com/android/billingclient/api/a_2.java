// Stand-in for the Play Billing library's BillingClient (no Play Store here).
package com.android.billingclient.api;

import i1.i_2;

public abstract class a_2 {
    // isReady
    public abstract boolean a();

    // queryPurchaseHistoryAsync
    public abstract void b(String skuType, i_2 listener);

    // queryPurchases
    public abstract Purchase.a_2 c(String skuType);
}
