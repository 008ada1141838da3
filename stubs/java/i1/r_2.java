// Stand-in for the Play Billing library's connection to the Play Store billing service. There is
// no Play Store here: whatever service connects, it is not one, so the setup answers "billing
// unavailable" and the client never becomes ready.
package i1;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class r_2 implements ServiceConnection {
    // lock
    public Object a = new Object();
    // ended
    public boolean b;
    // setup listener
    public c_2 c;
    private final com.android.billingclient.api.b_2 client;

    public r_2(com.android.billingclient.api.b_2 client, c_2 listener) {
        this.client = client;
        this.c = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        c_2 listener;
        synchronized (a) {
            listener = b ? null : c;
        }
        client.a = 0;
        q2.a_2.b("BillingClient", "No Play Store billing service on this device.");
        if (listener != null) {
            listener.a(s_2.c);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        q2.a_2.b("BillingClient", "Billing service disconnected.");
        client.f = null;
        client.a = 0;
        c_2 listener;
        synchronized (a) {
            listener = b ? null : c;
        }
        if (listener != null) {
            listener.b();
        }
    }
}
