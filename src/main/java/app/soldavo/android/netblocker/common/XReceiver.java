/*
 * Keeps alarms and the stored VPN status in step with system events. A time change or shutdown
 * updates alarms through SchedulerHelper, boot restores them, and shutdown turns status 1 or 4
 * into 3, which the boot path logs as needing a VPN start.
 */
package app.soldavo.android.netblocker.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import app.prefs.PreferenceStore;
import scheduler.SchedulerHelper;

public class XReceiver extends BroadcastReceiver {

    /**
     * XApplication sets this flag after registering the receiver for shutdown broadcasts. volatile
     * makes the write visible to other threads in the same process.
     */
    public static volatile boolean receiverRegistered = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        Log.d("appdev_netblocker", "XReceiver: " + "onReceive: action=" + intent.getAction());

        PreferenceStore prefs = new PreferenceStore(context);
        switch (intent.getAction()) {
            case Intent.ACTION_TIME_CHANGED:
                SchedulerHelper.updateAlarms(prefs);
                return;

            // On API 24 and later, alarms are restored at locked boot, and the case then falls
            // through without restoring them again. Below 24 they are restored at BOOT_COMPLETED,
            // so either path restores them once.
            case Intent.ACTION_LOCKED_BOOT_COMPLETED:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    SchedulerHelper.restoreAlarms(prefs);
                }
                // fall through
            case Intent.ACTION_BOOT_COMPLETED:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    SchedulerHelper.restoreAlarms(prefs);
                }

                int status = prefs.getVpnStatus();
                Log.d("appdev_netblocker", "XReceiver: " + "onReceive: status=" + status);
                if (status == 3) {
                    Log.d("appdev_netblocker", "XReceiver: onReceive: need to start vpn");
                }
                break;
            case Intent.ACTION_SHUTDOWN:
                SchedulerHelper.updateAlarms(prefs);

                int shutdownStatus = prefs.getVpnStatus();
                Log.d("appdev_netblocker", "XReceiver: " + "onReceive: status=" + shutdownStatus);
                // Only statuses 1 and 4 are rewritten to 3; any other status is left as it is.
                if (shutdownStatus != 1
                        && shutdownStatus != 4
                ) {
                    return;
                }
                prefs.setVpnStatus(3);
                break;

            default:
                return;
        }
    }
}
