package settings.actions;

import android.app.Activity;
import android.content.Intent;

import app.soldavo.android.netblocker.setting.SettingsActivity;

import app.gallery.AlbumFolder;
import group.GroupManager;

/**
 * Only a saved group produces a result. Upgrade, dismiss and name-error callbacks do nothing, so
 * an error leaves the activity open.
 */
public class ProfileResultListener implements GroupManager.Listener {

    public final SettingsActivity activity;

    public ProfileResultListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onUpgradeRequired() {
        // no-op
    }

    @Override
    public void onDismissed() {
        // no-op
    }

    @Override
    public void onNameChanged(String errorMessage) {
        // no-op
    }

    @Override
    public void onGroupSaved(AlbumFolder folder) {
        Intent intent = new Intent();
        intent.putExtra("result_data", folder);
        intent.putExtra("data_changed", true);
        // Hands the selected folder back to the caller and closes the settings screen.
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
