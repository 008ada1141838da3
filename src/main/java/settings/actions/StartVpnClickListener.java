/*
 * Launches the given intent for request code 100 on click, and dismisses the dialog whether or not
 * the launch worked.
 */
package settings.actions;

import android.content.DialogInterface;
import android.content.Intent;

import app.soldavo.android.netblocker.setting.SettingsActivity;

import main.BuilderErrorLogger;

public class StartVpnClickListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;
    public final Intent intent;

    public StartVpnClickListener(SettingsActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        try {
            activity.startActivityForResult(intent, 100);
        } catch (Exception ex) {
            StringBuilder logBuilder = new StringBuilder();

            BuilderErrorLogger.appendAndLogError(logBuilder,
                    "SettingsActivity: ", "Failed to start Vpn activity: ", ex, "example_netblocker");

            activity.onActivityResult(
                    100, -2, null);
        }
        dialog.dismiss();
    }
}
