package usagestats;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;

import app.soldavo.android.netblocker.R;

/**
 * Permissions of the app monitor: usage access (to see which app is in front) and drawing over
 * other apps (for its warning).
 */
public class UsageStatsHelper {
    private static final String TAG = "appdev_netblocker";
    private static final String LOG_PREFIX = "UsageStatsHelper: ";

    public final Context context;

    public UsageStatsHelper(Context context) {
        this.context = context;
    }

    public boolean isUsageStatsGranted() {
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            Log.e(TAG, LOG_PREFIX + "isUsageStatsGranted: " + e);
            return false;
        }
    }

    /**
     * Always granted below API 23, where the permission is given at install.
     */
    public boolean isOverlayPermissionGranted() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.canDrawOverlays(context);
    }

    /**
     * Shows why the overlay permission is needed; Settings opens its system screen under
     * requestCode. Returns the dialog, already showing.
     */
    public AlertDialog requestOverlayPermission(final Activity activity, final int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_request_overlay_title)
                .setMessage(R.string.dialog_request_overlay_message)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel, new UsageStatsCancelListener(this))
                .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            openSettings(activity, new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + activity.getPackageName())), requestCode);
                        }
                    }
                })
                .show();
    }

    /**
     * Opens the usage access screen; the result arrives under requestCode.
     */
    public void openUsageAccessSettings(Activity activity, int requestCode) {
        openSettings(activity, new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), requestCode);
    }

    private void openSettings(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            Log.e(TAG, LOG_PREFIX + "openSettings: " + e);
        }
    }
}
