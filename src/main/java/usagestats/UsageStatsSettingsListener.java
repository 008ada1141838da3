package usagestats;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Settings in the usage access dialog: opens the system's usage access screen; the activity gets
 * the result under requestCode.
 */
public class UsageStatsSettingsListener implements DialogInterface.OnClickListener {
    public final UsageStatsHelper helper;
    public final Activity activity;
    public final int requestCode;

    public UsageStatsSettingsListener(UsageStatsHelper helper, Activity activity, int requestCode) {
        this.helper = helper;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        helper.openUsageAccessSettings(activity, requestCode);
    }
}
