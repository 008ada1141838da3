package settings.actions;

import android.app.Activity;
import android.content.Intent;

import app.soldavo.android.netblocker.setting.SettingsActivity;

import app.gallery.AlbumFolder;
import groups.GroupManager;

/**
 * Only a folder selection produces a result. Start, finish and error callbacks do nothing, so an
 * error leaves the activity open.
 */
public class ProfileResultListener implements GroupManager.Listener {

    public final SettingsActivity activity;

    public ProfileResultListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStart() {
        // no-op
    }

    @Override
    public void onFinish() {
        // no-op
    }

    @Override
    public void onError(String errorMessage) {
        // no-op
    }

    @Override
    public void onFolderSelected(AlbumFolder folder) {
        Intent intent = new Intent();
        intent.putExtra("result_data", folder);
        intent.putExtra("data_changed", true);
        // Hands the selected folder back to the caller and closes the settings screen.
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
