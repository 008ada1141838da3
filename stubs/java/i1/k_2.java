// Stand-in for the Play Billing library's SkuDetailsResponseListener (no Play Store here).
package i1;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface k_2 {
    // onSkuDetailsResponse
    void a(e_2 result, List<SkuDetails> skuDetails);
}
