// Stand-in for the Play Billing library's PURCHASES_UPDATED receiver. Only the Play Store sends
// that broadcast and there is none here, so it ignores what it receives and delivers no purchase.
package i1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class w_2 extends BroadcastReceiver {
    // purchases listener
    public j_2 a;
    // registered
    public boolean b;
    // owner
    public k.a0_2 c;

    public w_2(k.a0_2 owner, j_2 listener) {
        this.c = owner;
        this.a = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        q2.a_2.a("BillingClient", "Purchases update ignored: no Play Store billing service.");
    }
}
