package usagestats;

import android.content.DialogInterface;

/**
 * Cancel in a permission dialog of the app monitor: closes it and leaves the permission as it is.
 */
public class UsageStatsCancelListener implements DialogInterface.OnClickListener {
    public final UsageStatsHelper helper;

    public UsageStatsCancelListener(UsageStatsHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
