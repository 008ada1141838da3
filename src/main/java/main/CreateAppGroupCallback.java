package main;

import app.soldavo.android.netblocker.MainActivity;
import app.soldavo.android.netblocker.R;
import app.soldavo.android.netblocker.billing.BillingManager;

import groups.AppGroupDialog;
import app.gallery.AlbumFolder;

public class CreateAppGroupCallback implements AppGroupDialog.AppGroupListener {
	public final MainActivity activity;

	public CreateAppGroupCallback(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onNameChanged(String errorMsg) {
	}

	@Override
	public void onGroupSaved(AlbumFolder merged) {
		// The merged folder is not used; saving only calls progressHelper with every flag false.
		this.activity.progressHelper(false, false, false);
	}

	@Override
	public void onDismissed() {
	}

	@Override
	public void onUpgradeRequired() {
		// Group creation is gated behind the SKU at index 9, labelled with the create-group
		// string.
		activity.openSettings(-1, BillingManager.featureSkus.get(9),
				activity.context.getString(R.string.create_app_group));
	}
}
