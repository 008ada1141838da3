package scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.prefs.PreferenceStore;
import app.soldavo.android.netblocker.vpn.XVpnService;
import schedule.ScheduleRange;

/**
 * Receives the block scheduler alarms: a range start starts the VPN, a range end stops it, each
 * through XVpnService's start/stop actions with a wake lock. The fired alarm is armed again for
 * the next day. Without the purchase or a running free trial the scheduler is switched off.
 */
public class SchedulerReceiver extends BroadcastReceiver {
    public static final String ACTION_START = "action_start_vpn";
    public static final String ACTION_STOP = "action_stop_vpn";
    public static final String EXTRA_RANGE_ID = "range_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        boolean start = ACTION_START.equals(intent.getAction());
        Log.d("appdev_netblocker", "SchedulerReceiver: onReceive: action=" + intent.getAction());
        PreferenceStore prefs = new PreferenceStore(context);
        BlockSchedulerManager manager = new BlockSchedulerManager(context);
        if (!SchedulerHelper.isSchedulerOn(prefs)) {
            manager.cancelAlarms();
            prefs.setBlockScheduler(false);
            return;
        }
        long rangeId = intent.getLongExtra(EXTRA_RANGE_ID, -1);
        for (ScheduleRange range : manager.getRanges()) {
            if (range.id == rangeId) {
                manager.setAlarm(range, start);
                break;
            }
        }
        if (start) {
            XVpnService.sendStartVpn(context, "block_scheduler", true, false, true, false, false);
        } else {
            XVpnService.sendStopVpn(context, "block_scheduler", true);
        }
    }
}
