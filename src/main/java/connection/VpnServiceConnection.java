/*
 * Wraps the binder handed over on connect in an IXVpnService proxy and stores it on the activity,
 * then ends the activity's loading state. On disconnect the stored proxy is cleared.
 */
package connection;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import app.soldavo.android.netblocker.appmonitor.UnblockActivity;
import main.IXVpnService;

/**
 * Binds UnblockActivity to XVpnService's control binder. Once bound, the prompt's buttons are shown.
 */
public class VpnServiceConnection implements ServiceConnection {

    public UnblockActivity activity;

    public VpnServiceConnection(UnblockActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d("jdoe_netblocker", "VpnServiceConnection: onServiceConnected: " + name);
        activity.vpnService = new IXVpnService.Stub.Proxy(service);
        // The loading state is left alone while the activity is finishing, so its views are not
        // touched as it closes.
        if (!activity.finishing) {
            activity.setLoading(false);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d("jdoe_netblocker", "VpnServiceConnection: onServiceDisconnected: " + name);
        // Null tells the activity that the service is gone until the next connect.
        activity.vpnService = null;
    }
}
