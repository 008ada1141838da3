// Stand-in for the Play Billing library's holder of the PURCHASES_UPDATED receiver.
package k;

import android.content.Context;

import i1.j_2;
import i1.w_2;

public class a0_2 {
    // context the receiver is registered on
    public Object e;
    // the receiver (i1.w_2)
    public Object f;

    public a0_2(Context context, j_2 listener) {
        this.e = context;
        this.f = new w_2(this, listener);
    }

    // Unregisters the receiver if it was registered; never throws.
    public void e() {
        w_2 receiver = (w_2) f;
        if (receiver.b) {
            try {
                ((Context) e).unregisterReceiver(receiver);
            } catch (RuntimeException ex) {
                q2.a_2.b("BillingBroadcastManager", "Receiver was not registered: " + ex);
            }
            receiver.b = false;
        }
    }
}
