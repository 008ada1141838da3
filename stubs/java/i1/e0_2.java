// Stand-in for the Play Billing library's buy-intent task with extra params. No Play Store service
// stands behind it: the Bundle it yields says "billing unavailable" and holds no buy intent.
package i1;

import android.os.Bundle;

import com.android.billingclient.api.SkuDetails;

import java.util.concurrent.Callable;

public class e0_2 implements Callable<Bundle> {
    public e0_2(com.android.billingclient.api.b_2 client, int billingMode, SkuDetails skuDetails, String skuType,
                d_2 params, Bundle extraParams) {
    }

    @Override
    public Bundle call() {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", s_2.c.a);
        result.putString("DEBUG_MESSAGE", s_2.c.b);
        return result;
    }
}
