/*
 * Handles a profile choice. A profile with a null title opens settings with feature SKU 3 and the
 * profiles label, but only if showWarning was true at construction. A titled profile goes to the
 * activity's updateAppList.
 */
package main;

import app.soldavo.android.netblocker.MainActivity;
import app.soldavo.android.netblocker.R;
import app.soldavo.android.netblocker.billing.BillingManager;

import app.gallery.SummaryEntry;
import profile.ProfileManager;

public class ProfilesLoadListener implements ProfileManager.ProfileCallback {
	public final MainActivity activity;
	public final boolean showWarning;

	public ProfilesLoadListener(MainActivity activity, boolean showWarning) {
		this.activity = activity;
		this.showWarning = showWarning;
	}

	@Override
	public void onProfileSelected(SummaryEntry selectedProfile) {
		// A null title with showWarning false is dropped without any action.
		if (selectedProfile.title == null) {
			if (this.showWarning) {
				this.activity.startSettingsActivity(-1, BillingManager.featureSkus.get(3),
						this.activity.context.getString(R.string.profiles));
			}
		} else {
			// A titled profile is applied through updateAppList, with only the last flag set.
			this.activity.updateAppList(false, false, false, true, selectedProfile);
		}
	}
}
