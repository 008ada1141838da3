/*
 * Connects group-editing events to the activity. A saved group triggers an app list refresh. When
 * an upgrade is required, the activity opens settings with feature SKU 9 and the create-app-group
 * label. Name changes and dismissal do nothing.
 */
package main;

import app.soldavo.android.netblocker.MainActivity;
import app.soldavo.android.netblocker.R;
import app.soldavo.android.netblocker.billing.BillingManager;

import group.GroupManager;
import app.gallery.AlbumFolder;

public class CreateAppGroupCallback implements GroupManager.Listener {
	public final MainActivity activity;

	public CreateAppGroupCallback(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onNameChanged(String errorMsg) {
	}

	@Override
	public void onGroupSaved(AlbumFolder merged) {
		// The merged folder is not used; saving only calls updateAppList with every flag false.
		this.activity.updateAppList(false, false, false);
	}

	@Override
	public void onDismissed() {
	}

	@Override
	public void onUpgradeRequired() {
		// Passes -1, the entry at index 9 of featureSkus, and a label read from the activity's
		// string resources.
		activity.startSettingsActivity(-1, BillingManager.featureSkus.get(9),
				activity.context.getString(R.string.create_app_group));
	}
}
