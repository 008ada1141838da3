/*
 * Applies a chosen profile, then closes the settings screen with that profile as its result. run
 * calls ProfileManager.applyProfile with fresh AppListManager and NotificationHelper instances. On
 * success it records the profile's rowId as current, asks the activity whether to reconnect the
 * VPN, and refreshes widgets. Dismissing the progress dialog, the toast and finish are posted
 * through runOnUiThread so they happen on the UI thread.
 */
package settings.actions;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import app.soldavo.android.netblocker.R;
import app.soldavo.android.netblocker.appwidget.XWidgetProvider;
import app.soldavo.android.netblocker.setting.SettingsActivity;

import applist.AppListManager;
import app.gallery.SummaryEntry;
import app.prefs.NotificationHelper;
import profile.ProfileManager;

public class ApplyProfileRunnable implements Runnable {

    public final SettingsActivity activity;
    public final SummaryEntry profile;

    public ApplyProfileRunnable(SettingsActivity activity, SummaryEntry profile) {
        this.activity = activity;
        this.profile = profile;
    }

    @Override
    public void run() {
        boolean reconnectVpn = false;
        // When applyProfile returns false none of this block runs, so reconnectVpn stays false.
        if (ProfileManager.applyProfile(
                profile.config, new AppListManager(activity.context), new NotificationHelper(activity.context))) {
            Log.d("example_netblocker", "SettingsActivity: handleProfileSelected: applied profile");
            activity.settingsStore.setCurrentProfileId(profile.rowId);
            reconnectVpn = activity.reconnectVpnAfterPurchase();
            // Widgets are refreshed whenever the profile was applied; a running VPN's restart
            // refreshes them again.
            XWidgetProvider.updateWidgets(activity.context);
        }

        // A final copy is needed because the anonymous Runnable below cannot capture the
        // reassigned reconnectVpn.
        final boolean needsReconnect = reconnectVpn;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.progressHelper.dismiss();
                String msg;
                if (needsReconnect) {
                    msg = activity.context.getResources().getString(R.string.applied_the_profile_successfully);
                } else {
                    msg = activity.context.getResources().getString(R.string.failed_to_apply_the_profile);
                }

                Toast.makeText(activity.context, msg, Toast.LENGTH_SHORT).show();

                // RESULT_OK with the profile and data_changed true is set on both branches, and
                // the activity finishes either way.
                Intent intent = new Intent();
                intent.putExtra("result_data", profile);
                intent.putExtra("data_changed", true);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        });
    }
}
