// Stand-in for the Play Billing library's sku details query task. No Play Store service stands
// behind it: it answers "billing unavailable" with no details.
package i1;

import java.util.List;
import java.util.concurrent.Callable;

public class n_2 implements Callable<Object> {
    private final k_2 listener;

    public n_2(com.android.billingclient.api.b_2 client, String skuType, List skuWrappers, k_2 listener) {
        this.listener = listener;
    }

    @Override
    public Object call() {
        listener.a(s_2.c, null);
        return null;
    }
}
