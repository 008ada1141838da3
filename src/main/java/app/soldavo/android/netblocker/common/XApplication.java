/*
 * Runs once per process start to prepare app-wide state. It registers a shutdown receiver, starts
 * the ad SDK only in the main process, creates the notification channel, and refreshes the
 * quick-settings tile and the widgets. It then applies one-time preference changes for each
 * version threshold crossed since the version last stored. Several steps sit in their own
 * try/catch, so a failure there is logged and later steps still run. It ends by starting the VPN
 * through XVpnService when the stored VPN status is 1, 3 or 4; if that start fails, it records
 * status 2 and rebuilds the status notification.
 */
package app.soldavo.android.netblocker.common;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import ads.RewardedAdManager;
import app.ads.ui.AdUtils;
import app.ads.ui.InitializationListener;
import app.soldavo.android.netblocker.R;
import app.soldavo.android.netblocker.appwidget.XWidgetProvider;
import app.soldavo.android.netblocker.quicksetting.XTileService;
import app.soldavo.android.netblocker.vpn.XVpnService;
import group.GroupManager;
import app.prefs.FeatureUtils;
import app.prefs.NotificationHelper;
import app.prefs.PreferenceStore;

import java.util.Objects;

public class XApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("appdev_netblocker", "XApplication: onCreate");

        Context applicationContext = getApplicationContext();

        // Registration only happens on API 28 and later. XReceiver.receiverRegistered is a static
        // flag, so it blocks a second registration only within the same process. The registration
        // runs before the main-process check, so each process of the app registers its own
        // receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Log.d("appdev_netblocker", "XReceiver: " + "registerReceiver: registered=" + XReceiver.receiverRegistered);
            if (!XReceiver.receiverRegistered) {
                try {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(Intent.ACTION_SHUTDOWN);
                    applicationContext.registerReceiver(new XReceiver(), filter);
                    XReceiver.receiverRegistered = true;
                } catch (Exception e) {
                    Log.e("appdev_netblocker", "XReceiver: " + "registerReceiver: error: " + e);
                }
            }
        }

        // Initialize only in the main process
        String packageName = applicationContext.getPackageName();
        // If the lookup fails, processName stays null. Null never equals the package name, so the
        // ad initialization below is then skipped.
        String processName = null;
        try {
            // On API 28 and later the platform reports the process name directly. Earlier releases
            // scan the running processes for the entry whose pid matches this one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                processName = Application.getProcessName();
            } else {
                ActivityManager activityManager =
                        (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager != null) {
                    for (ActivityManager.RunningAppProcessInfo info : activityManager.getRunningAppProcesses()) {
                        if (info.pid == android.os.Process.myPid()) {
                            processName = info.processName;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("appdev_netblocker", AdUtils.logTag + "getCurrentProcessName: failed " + e);
        }
        // Only the process whose name equals the package name initializes RewardedAdManager. Any
        // other process logs the fact and skips it.
        if (!Objects.equals(packageName, processName)) {
            Log.e("appdev_netblocker",
                    "XApplication: onCreate: " + AdUtils.logTag + "initialize: ignored due to sub process");
        } else {
            try {
                RewardedAdManager.initialize(applicationContext, new InitializationListener("XApplication: onCreate: "));
            } catch (Exception e) {
                Log.e("appdev_netblocker", "XApplication: onCreate: " + AdUtils.logTag + "initialize: failed " + e);
            }
        }

        PreferenceStore prefs = new PreferenceStore(applicationContext);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.createNotificationChannel(this);
            }
        } catch (Exception e) {
            Log.e("appdev_netblocker", "XApplication: " + "onCreate: create notification channel failed: " + e);
        }

        if (FeatureUtils.isQuickSettingsSupported()) {
            XTileService.updateTile(this);
        }
        XWidgetProvider.updateWidgets(this);

        // prevVersion is read as an int, while the new value is written below with putString. The
        // checks that follow compare it against fixed thresholds, and a stored value of -1 gets
        // its own handling in two places.
        int prevVersion = prefs.getInt("version_code");
        // 55 is used only when the package manager lookup throws, and the migration checks then
        // run against that value.
        int currentVersion = 55;
        try {
            PackageInfo pInfo = applicationContext.getPackageManager().getPackageInfo(getPackageName(), 0);
            currentVersion = pInfo.versionCode;
        } catch (Exception e) {
            Log.e("appdev_netblocker", "XApplication: onCreate: get app version failed: " + 55 + ", " + e);
        }
        Log.d("appdev_netblocker", "XApplication: onCreate: update version: " + prevVersion + ">" + currentVersion);

        // The new version is saved before the migration steps run, and only when it is higher, so
        // a lower installed version leaves the stored one alone. Each step fires only when
        // prevVersion is below its threshold and currentVersion reaches it, so it runs once for
        // the upgrade that crosses it. For example, prevVersion 20 with currentVersion 30 runs the
        // steps for 24, 25, 26, 27, 28 and 29, and skips 8 through 19 and 33 onward.
        if (prevVersion < currentVersion) {
            prefs.putString("version_code", Integer.toString(currentVersion));
            Log.d("appdev_netblocker", "XApplication: onCreate: updated app");
        }
        if (prevVersion < 8 && currentVersion >= 8) {
            prefs.setNeedsReloadAppList(true);
            Log.d("appdev_netblocker", "XApplication: onCreate: updated app: need to reload app list");
        }
        if (prevVersion < 13 && currentVersion >= 13) {
            prefs.setTipChangeLastTime(System.currentTimeMillis());
        }
        if (prevVersion < 14 && currentVersion >= 14) {
            prefs.setNeedsReloadAppList(true);
        }
        // show_on_top is set only when it currently reads -1. A prevVersion of -1 gives 0, and any
        // other earlier version gives 1.
        if (prevVersion < 17 && currentVersion >= 17) {
            prefs.setShowGuideTip(true);
            prefs.setShowDonateTip(true);
            int showOnTop = prefs.getInt("show_on_top");
            if (showOnTop == -1) {
                if (prevVersion == -1) {
                    prefs.setShowOnTop(0);
                } else {
                    prefs.setShowOnTop(1);
                }
            }
        }
        if (prevVersion < 19 && currentVersion >= 19) {
            prefs.setShowGuideTip(true);
        }
        if (prevVersion < 24 && currentVersion >= 24) {
            prefs.setShowGuideTip(true);
        }
        // Both named packages must be installed for the ads tip to be turned off; having only one
        // changes nothing.
        if (prevVersion < 25 && currentVersion >= 25) {
            // If User have installed AppLocker and FileLocker, hide ads tip
            if (FeatureUtils.isPackageInstalled(applicationContext, "app.appdev.android.applocker")
                    && FeatureUtils.isPackageInstalled(applicationContext, "app.appdev.android.filelocker")) {
                prefs.setShowAdsTip(false);
            }
        }
        if (prevVersion < 26 && currentVersion >= 26) {
            prefs.setTipChangeLastTimeForAds(System.currentTimeMillis());
        }
        if (prevVersion < 27 && currentVersion >= 27) {
            prefs.setShowGuideTip(true);
        }
        if (prevVersion < 28 && currentVersion >= 28) {
            if (FeatureUtils.isQuickSettingsSupported()) {
                prefs.setShowGuideTip(true);
            }
        }
        if (prevVersion < 29 && currentVersion >= 29) {
            if (FeatureUtils.isBatteryOptimizationSupported()) {
                prefs.putString("show_ignore_battery_optimization_dialog", Boolean.toString(true));
            }
        }
        if (prevVersion < 33 && currentVersion >= 33) {
            prefs.setShowGuideTip(true);
        }
        // The ads guide tip is turned on only when show_ads has no stored value and the user has
        // not donated.
        if (prevVersion < 35 && currentVersion >= 35) {
            String value = prefs.getString("show_ads");
            if (TextUtils.isEmpty(value) && !prefs.isDonated()) {
                prefs.setShowAdsGuideTip(true);
            }
        }
        if (prevVersion < 40 && currentVersion >= 40) {
            prefs.setShowGuideTip(true);
        }
        if (prevVersion < 43 && currentVersion >= 43) {
            // Here the tip is turned on only when ads are not shown and the hide-ads expiration
            // time is zero or negative.
            if (!prefs.isShowAds() && prefs.getHideAdsExpirationTime() <= 0) {
                prefs.setShowAdsGuideTip(true);
            }
        }
        // Unlike the other steps, this one tests prevVersion == -1. It therefore applies only when
        // the stored version reads -1, not to upgrades from versions below 44.
        if (prevVersion == -1 && currentVersion >= 44) {
            prefs.putString("allow_on_off_via_notification", Boolean.toString(false));
        }
        if (prevVersion < 47 && currentVersion >= 47) {
            GroupManager groupManager = new GroupManager(this, null, null);
            groupManager.execute();

            prefs.setShowGuideTip(true);
        }
        if (prevVersion < 48 && currentVersion >= 48) {
            if (!FeatureUtils.isPackageInstalled(applicationContext, "app.appdev.android.securenote")) {
                prefs.setShowAdsTip(true);
            }
        }
        if (prevVersion < 49 && currentVersion >= 49) {
            prefs.setAppMonitorShowSettingsGuideDialog(true);
        }
        if (prevVersion < 51 && currentVersion >= 51) {
            prefs.setAppMonitorShowSettingsGuideDialog(true);
        }


        // Status 1, 3 or 4 leads to a VPN start here. XReceiver rewrites 1 or 4 to 3 at shutdown,
        // so those states carry across a reboot into this start.
        final int status = prefs.getVpnStatus();
        if (status == 1 || status == 3 || status == 4) {
            try {
                Log.d("appdev_netblocker", "XApplication: onCreate: start vpn");
                // When startVpn returns false, the user sees a toast and the status becomes 2, so
                // the next launch does not try again. The notification is then cancelled and shown
                // again from the updated prefs. Exceptions are only logged and leave the status
                // unchanged.
                if (!XVpnService.startVpn(applicationContext, false, true, false, false)) {
                    Resources resources = applicationContext.getResources();
                    Toast.makeText(applicationContext, resources.getString(R.string.failed_to_establish_vpn),
                            Toast.LENGTH_SHORT).show();
                    prefs.setVpnStatus(2);
                    NotificationHelper helper = new NotificationHelper(applicationContext);
                    helper.cancel();

                    helper.showNotification(getApplicationContext(), null, prefs, null, -1);
                }
            } catch (Exception ex) {
                Log.e("appdev_netblocker", "XApplication: onCreate: start vpn failed: " + ex);
            }
        }
    }
}
