// Stand-in for the Play Billing library's consume / acknowledge / buy-intent tasks. No Play Store
// service stands behind them: each one answers "billing unavailable" and grants nothing.
package i1;

import android.os.Bundle;

import com.android.billingclient.api.SkuDetails;

import java.util.concurrent.Callable;

public class l_2 implements Callable<Object> {
    private final com.android.billingclient.api.b_2 client;
    private f_2 consumeParams;
    private g_2 consumeListener;
    private a_2 acknowledgeParams;
    private b_2 acknowledgeListener;

    // consume
    public l_2(com.android.billingclient.api.b_2 client, f_2 params, g_2 listener) {
        this.client = client;
        this.consumeParams = params;
        this.consumeListener = listener;
    }

    // acknowledge
    public l_2(com.android.billingclient.api.b_2 client, a_2 params, b_2 listener) {
        this.client = client;
        this.acknowledgeParams = params;
        this.acknowledgeListener = listener;
    }

    // buy intent replacing an old sku
    public l_2(com.android.billingclient.api.b_2 client, d_2 params, SkuDetails skuDetails) {
        this.client = client;
    }

    // buy intent
    public l_2(com.android.billingclient.api.b_2 client, SkuDetails skuDetails, String skuType) {
        this.client = client;
    }

    @Override
    public Object call() {
        if (consumeListener != null) {
            consumeListener.b(s_2.c, consumeParams.a);
            return null;
        }
        if (acknowledgeListener != null) {
            acknowledgeListener.j(s_2.c);
            return null;
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", s_2.c.a);
        result.putString("DEBUG_MESSAGE", s_2.c.b);
        return result;
    }
}
