/*
 * Turns ads off on click, unchecking the visible switch and storing the setting, so the screen and
 * the stored value stay in step.
 */
package settings.actions;

import android.content.DialogInterface;

import app.soldavo.android.netblocker.setting.SettingsActivity;

public class DisableHideAdsListener implements DialogInterface.OnClickListener {

    public final SettingsActivity activity;

    public DisableHideAdsListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        activity.showAdsSwitch.setChecked(false);
        activity.settingsStore.setShowAds(false);
    }
}
