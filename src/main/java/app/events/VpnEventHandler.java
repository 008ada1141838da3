package app.events;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import app.gallery.MediaItem;
import app.prefs.AppsProviderContract;
import app.prefs.FeatureUtils;
import app.prefs.WakeLockHelper;
import app.soldavo.android.netblocker.R;
import app.soldavo.android.netblocker.appmonitor.UnblockActivity;
import app.soldavo.android.netblocker.appwidget.XWidgetProvider;
import app.soldavo.android.netblocker.quicksetting.XTileService;
import app.soldavo.android.netblocker.vpn.XVpnService;
import usagestats.UsageStatsHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Runs on XVpnService's event thread. Message 1 builds the VPN (posted by establishVpn after the
 * caller's wait), message 2 is the app monitor's tick, which looks for the foreground app once a
 * second while the VPN runs and opens UnblockActivity for a blocked app that has the warning on.
 * Only the blocked apps are routed into the TUN interface, whose packets are read and dropped.
 */
public class VpnEventHandler extends Handler {

    private static final String TAG = "netblocker";

    public static String TAG_PREFIX = "VpnEventHandler: ";

    public Context context;
    public VpnCallback callback;
    public XVpnService service;

    public volatile boolean stopped = false;

    // app monitor, touched only on the handler thread
    public volatile boolean monitorOn = false;
    public HashSet<String> warningApps = new HashSet<>();
    public long lastEventTime = 0;
    // prompted at most once while it stays in the foreground
    public String foregroundPackage = null;
    // unblocked for now: its rule is written back when another app comes to the foreground or
    // the VPN stops
    public volatile String unblockedPackage = null;
    public boolean unblockedWifi;
    public boolean unblockedMobile;

    public VpnEventHandler(Context context, VpnCallback callback, Looper looper) {
        super(looper);
        this.context = context;
        this.callback = callback;
        this.service = (XVpnService) context;
    }

    /**
     * Posts the setup and returns at once; the caller holds the service's lock. False only after
     * shutdown.
     */
    public boolean establishVpn(boolean checkNewApps, boolean forceToGooglePlay, long waitTime) {
        synchronized (this) {
            if (stopped) {
                return false;
            }
            removeMessages(1);
            return sendMessageDelayed(obtainMessage(1, checkNewApps ? 1 : 0, forceToGooglePlay ? 1 : 0), waitTime);
        }
    }

    /**
     * The prompt's answer for an app: unblocked (for now) or kept blocked / unblocked forever.
     */
    public void updatePackage(final String pckName, final boolean unblocked, final boolean wifiBlocked, final boolean mobileBlocked) {
        if (stopped || pckName == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (stopped) {
                    return;
                }
                Log.d(TAG, TAG_PREFIX + "updatePackage: " + pckName + ", unblocked=" + unblocked);
                if (unblocked) {
                    unblockedPackage = pckName;
                    unblockedWifi = wifiBlocked;
                    unblockedMobile = mobileBlocked;
                } else if (pckName.equals(unblockedPackage)) {
                    unblockedPackage = null;
                }
            }
        });
    }

    public synchronized void shutdown() {
        stopped = true;
        monitorOn = false;
    }

    @Override
    public void handleMessage(Message msg) {
        if (stopped) {
            return;
        }
        switch (msg.what) {
            case 1:
                if (msg.arg1 == 1) {
                    try {
                        checkNewApps();
                    } catch (Exception ex) {
                        Log.e(TAG, TAG_PREFIX + "checkNewApps: " + ex);
                    }
                }
                synchronized (service) {
                    establish(msg.arg2 == 1);
                }
                break;
            case 2:
                checkForegroundApp();
                break;
        }
    }

    public final void establish(boolean forceToGooglePlay) {
        XVpnService xv = service;
        // A stop or suspend since the setup was posted cancels it.
        if (stopped || xv.settings.getVpnStatus() != 4) {
            Log.d(TAG, TAG_PREFIX + "establishVpn: cancelled");
            xv.settingUp = false;
            return;
        }
        try {
            int type = 0;
            if (xv.settings.isBlockPerNetworkType()) {
                int networkType = xv.networkType != -1 ? xv.networkType : FeatureUtils.getActiveNetworkType(context);
                if (networkType == 1 || networkType == 2) {
                    type = networkType;
                }
            }
            ArrayList<String> packages = xv.appStore.getBlockedPackages(0, type);

            VpnService.Builder builder = xv.new Builder();
            builder.addAddress("10.7.0.1", 32);
            builder.addAddress("fd00:7::1", 128);
            builder.addRoute("0.0.0.0", 0);
            builder.addRoute("::", 0);
            int blocked = 0;
            int failed = 0;
            HashSet<String> warnings = new HashSet<>();
            for (String pkg : packages) {
                if (pkg == null || pkg.equals(context.getPackageName())
                        || (forceToGooglePlay && pkg.equals("com.android.vending"))) {
                    continue;
                }
                if (callback.addAllowedApp(builder, pkg)) {
                    blocked++;
                    if (xv.appStore.isShowingWarning(pkg, 0)) {
                        warnings.add(pkg);
                    }
                } else {
                    failed++;
                }
            }

            // With no allowed app every app would be routed, so nothing is established then.
            ParcelFileDescriptor pfd = null;
            if (blocked > 0) {
                pfd = builder.establish();
                if (pfd == null) {
                    throw new IllegalStateException("establish returned null");
                }
            }
            xv.tunInterface = pfd;
            if (xv.oldInterface != null) {
                callback.closeInterface(xv.oldInterface);
                xv.lastCloseTime = System.currentTimeMillis();
            }
            if (pfd != null && xv.settings.isViewBlockedDataUsage()) {
                callback.startUpdater();
            }
            Log.d(TAG, TAG_PREFIX + "establishVpn: blocked=" + blocked + ", failed=" + failed + ", type=" + type);

            xv.settings.setVpnStatus(1);
            xv.settings.setBlockedAppsCount(blocked);
            xv.settings.setUnblockedAppsCount(failed);
            xv.notifier.cancel();
            xv.notifier.showNotification(xv, xv.appStore, xv.settings,
                    xv.settings.isViewBlockedDataUsage() ? FeatureUtils.formatBytes(context, xv.totalBytes) : null, xv.bytesBaseline);
            if (FeatureUtils.isQuickSettingsSupported()) {
                XTileService.updateTile(context);
            }
            XWidgetProvider.updateWidgets(context);

            warningApps = warnings;
            monitorOn = xv.settings.isAppMonitor() && new UsageStatsHelper(context).isUsageStatsGranted();
            removeMessages(2);
            if (monitorOn) {
                sendEmptyMessage(2);
            }

            xv.settingUp = false;
            WakeLockHelper.release(context);
        } catch (Exception ex) {
            Log.e(TAG, TAG_PREFIX + "establishVpn: failed: " + ex);
            Toast.makeText(context, context.getResources().getString(R.string.failed_to_establish_vpn), Toast.LENGTH_SHORT).show();
            callback.stopVpn(true);
            xv.settingUp = false;
        }
    }

    /**
     * Rebuilds the app list when apps were installed or removed while nobody watched.
     */
    public final void checkNewApps() {
        XVpnService xv = service;
        List<ApplicationInfo> installedApps = FeatureUtils.getInstalledApps(context);
        if (installedApps == null) {
            return;
        }
        int hashCode = FeatureUtils.getAppsHashCode(installedApps);
        if (!xv.settings.needsReloadAppList() && hashCode == xv.settings.getInt("installed_apps_hash_code")) {
            return;
        }
        boolean isEmpty = xv.appStore.getAppCount() < 1;
        Log.d(TAG, TAG_PREFIX + "checkNewApps: reloading app list: empty=" + isEmpty);
        ArrayList<MediaItem> apps = FeatureUtils.buildAppInfoList(context, xv.appStore, null, xv.settings, installedApps, !isEmpty, false);
        if (apps.size() > 0) {
            xv.appStore.deleteAllApps(false);
            xv.appStore.insertApps(false, apps);
            xv.settings.setInstalledAppsHashCode(hashCode);
            xv.settings.setNeedsReloadAppList(false);
            context.getContentResolver().notifyChange(AppsProviderContract.APP_LABELS_URI, null);
        }
    }

    /**
     * App monitor tick: finds the app that came to the foreground since the last tick.
     */
    public final void checkForegroundApp() {
        if (stopped || !monitorOn || service.settings.getVpnStatus() != 1) {
            return;
        }
        try {
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            String foreground = null;
            if (usm != null) {
                UsageEvents events = usm.queryEvents(lastEventTime > 0 ? lastEventTime : now - 10000L, now + 1);
                UsageEvents.Event event = new UsageEvents.Event();
                while (events != null && events.hasNextEvent()) {
                    events.getNextEvent(event);
                    if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        foreground = event.getPackageName();
                        lastEventTime = event.getTimeStamp() + 1;
                    }
                }
            }
            // The prompt itself comes to the foreground too; it changes nothing.
            if (foreground != null && !foreground.equals(foregroundPackage) && !foreground.equals(context.getPackageName())) {
                foregroundPackage = foreground;
                if (unblockedPackage != null && !foreground.equals(unblockedPackage)) {
                    reblock(true);
                }
                if (warningApps.contains(foreground)) {
                    Log.d(TAG, TAG_PREFIX + "app monitor: prompt for " + foreground);
                    Intent intent = new Intent(context, UnblockActivity.class);
                    intent.putExtra("package_name", foreground);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, TAG_PREFIX + "app monitor: " + ex);
        }
        if (!stopped && monitorOn) {
            sendEmptyMessageDelayed(2, 1000L);
        }
    }

    /**
     * Writes back the rule of the app unblocked for now, as action_reblock_package does. Without
     * restart (the VPN stops) nobody is told, so the service's observer does not start it again.
     */
    public final void reblock(boolean restart) {
        String pckName = unblockedPackage;
        unblockedPackage = null;
        final int uid = FeatureUtils.getUid(context, pckName);
        Log.d(TAG, TAG_PREFIX + "app monitor: block again " + pckName);
        if (uid >= 0) {
            service.appStore.setBlocked(restart, String.valueOf(uid), (unblockedWifi || unblockedMobile) ? "1" : "0",
                    unblockedWifi ? "1" : "0", unblockedMobile ? "1" : "0");
            if (restart) {
                XVpnService.startVpn(context, false, false, false, false);
            }
        }
    }
}
