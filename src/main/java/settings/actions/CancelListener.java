/*
 * Reports a cancelled dialog to the activity as onActivityResult(100, -2, null), the same call
 * NegativeClickListener makes.
 */
package settings.actions;

import android.content.DialogInterface;

import app.soldavo.android.netblocker.setting.SettingsActivity;

public class CancelListener implements DialogInterface.OnCancelListener {

    public final SettingsActivity activity;

    public CancelListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.onActivityResult(
                100, -2, null);
    }
}
