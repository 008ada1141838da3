// Stand-in for the Play Billing library's PurchasesUpdatedListener (no Play Store here).
package i1;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface j_2 {
    // onPurchasesUpdated
    void a(e_2 result, List<Purchase> purchases);
}
