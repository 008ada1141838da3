/*
 * Reports the negative button to the activity as onActivityResult(100, -2, null), the same outcome
 * as cancelling, then dismisses the dialog.
 */
package settings.actions;

import android.content.DialogInterface;

import app.soldavo.android.netblocker.setting.SettingsActivity;

public class NegativeClickListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;

    public NegativeClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        activity.onActivityResult(
                100, -2, null);

        dialog.dismiss();
    }
}
