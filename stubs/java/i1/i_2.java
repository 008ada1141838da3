// Stand-in for the Play Billing library's PurchaseHistoryResponseListener (no Play Store here).
package i1;

import com.android.billingclient.api.PurchaseHistoryRecord;

import java.util.List;

public interface i_2 {
    // onPurchaseHistoryResponse
    void a(e_2 result, List<PurchaseHistoryRecord> records);
}
