/*
 * Runs the firewall as an Android VpnService: static helpers send start and stop intents,
 * onStartCommand turns each action into a call to setupVpn, stopVpn or the event handler, and
 * setupVpn checks permission and network before passing the real interface setup to
 * VpnEventHandler.establishVpn on its own thread. A network callback, a package and locale
 * receiver and a content observer on the app list all feed back into setupVpn or stopVpn, so those
 * two methods are synchronized and guarded by the volatile settingUp flag. The VPN status kept in
 * PreferenceStore (2 stopped, 3 suspended, 4 connecting, 1 running) is what the callbacks read to
 * decide whether a reload is allowed. An updater thread reads the tun descriptor to count bytes
 * for the notification.
 */
package app.soldavo.android.netblocker.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import app.soldavo.android.netblocker.R;
import app.gallery.MediaItem;
import app.prefs.AppsProviderContract;
import app.prefs.DialogFactory;
import app.prefs.FeatureUtils;
import app.prefs.NotificationHelper;
import app.prefs.PreferenceStore;
import app.prefs.WakeLockHelper;

import app.events.VpnCallback;
import app.events.VpnEventHandler;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import main.BuilderErrorLogger;
import main.ErrorLogger;
import main.IXVpnService;

import applist.AppListManager;

public class XVpnService extends VpnService implements VpnCallback {

    public static final int ZERO = 0;

    private static final String TAG = "netblocker";

    public Context context;
    public AppListManager appStore;
    public PreferenceStore settings;
    public NotificationHelper notifier;
    public VpnEventHandler eventHandler;
    public HandlerThread eventThread;

    public Thread updaterThread;
    public long totalBytes;
    public long bytesBaseline;
    public long lastCloseTime;

    /**
     * Current tun descriptor; it is closed and cleared by stopVpn, and setupVpn moves it into
     * oldInterface before a new one is built.
     */
    public ParcelFileDescriptor tunInterface = null;
    /**
     * Interface being replaced; while it is non-null, setupVpn delays the next establish so the
     * close finishes first.
     */
    public ParcelFileDescriptor oldInterface = null;

    // 1: wifi, 2: mobile, -1: none
    public volatile int networkType = -1;
    /**
     * Set only after registerNetworkCallback succeeds; onLost ignores events while it is false,
     * and setupVpn only applies the no-network suspend rule when it is true.
     */
    public volatile boolean callbackRegistered = false;
    /**
     * Guard against overlapping setups: setupVpn sets it and returns 4 at once while it is set;
     * failure paths and the network callbacks clear it so a later setup can proceed.
     */
    public volatile boolean settingUp = false;
    /**
     * Last checkNewApps value from a start command or binder call, reused when the network
     * callbacks re-run setupVpn.
     */
    public volatile boolean checkNewApps = true;

    public boolean firstStart = true; // true until a command with an action arrives

    /**
     * Returns an Object that is either an Integer code or an Intent: 1 when permission is already
     * held, the prepare Intent when the user must still grant it, 3 when Always-on mode blocks the
     * VPN, and 4 when prepare throws. setupVpn branches on both the type and the value.
     */
    public static Object prepareVpn(final Context context) {
        Object result;
        boolean alwaysOnMode = false;
        Intent intent;
        try {
            // VpnService.prepare returns null when this app is already the prepared VPN, otherwise
            // an Intent for the consent dialog.
            intent = VpnService.prepare(context);
        } catch (IllegalStateException ex) {
            Log.e(TAG, "XVpnService: prepareVpn: unavailable in Legacy Always-on mode");
            Toast.makeText(context, context.getResources().getString(R.string.do_not_support_in_always_on_mode), Toast.LENGTH_LONG).show();
            return 3;
        } catch (Exception ex) {
            Log.e(TAG, "XVpnService: prepareVpn: exception: " + ex);
            Toast.makeText(context, context.getResources().getString(R.string.failed_to_establish_vpn), Toast.LENGTH_SHORT).show();
            return 4;
        }
        if (intent != null) {
            // The Always-on check only runs when consent is still missing, so an app that already
            // holds permission reaches code 1 without reading settings.
            if (FeatureUtils.canDetectAlwaysOnVpn()) { // require check Always-on mode
                try {
                    // A non-empty value in the secure setting means some package is set as
                    // Always-on VPN; when reading it throws SecurityException, alwaysOnMode stays
                    // false and the Intent is returned.
                    String alwaysOnVpnPackage = Settings.Secure.getString(context.getContentResolver(), "always_on_vpn_app");
                    alwaysOnMode = !TextUtils.isEmpty(alwaysOnVpnPackage);
                } catch (SecurityException ex) {
                    Log.e(TAG, FeatureUtils.LOG_PREFIX + "isExistAlwaysOnVpnApp: " + ex);
                    Toast.makeText(context, R.string.always_on_mode_not_work_from_s_os, Toast.LENGTH_SHORT).show();
                }
            }
            if (alwaysOnMode) {
                Log.e(TAG, "XVpnService: prepareVpn: unavailable in Always-on mode");
                Toast.makeText(context, context.getResources().getString(R.string.do_not_support_in_always_on_mode), Toast.LENGTH_LONG).show();
                result = 3;
            } else {
                Log.d(TAG, "XVpnService: prepareVpn: request user permission");
                result = intent; // app can check this intent to request user permission
            }
        } else {
            Log.d(TAG, "XVpnService: prepareVpn: already got user permission");
            result = 1;
        }
        return result;
    }

    /**
     * Builds the start intent whose extras onStartCommand reads back under the same keys; when
     * wakeup is true a wake lock is taken before sending, so the device stays awake until the
     * command arrives. Returns false only if building or sending throws.
     */
    public static boolean sendStartVpn(final Context context, final String trigger, final boolean wakeup, final boolean granted, final boolean checkNewApps, final boolean resetBytes, final boolean forceToGooglePlay) {
        try {
            if (wakeup) {
                WakeLockHelper.acquire(context, WakeLockHelper.DEFAULT_TIMEOUT);
            }
            Intent intent = new Intent(context, XVpnService.class); // send action and trigger to VPN Service
            intent.setAction("action_start_vpn");
            intent.putExtra("trigger_method", trigger);
            intent.putExtra("wakeup_needed", wakeup);
            intent.putExtra("prepared_vpn", granted);
            intent.putExtra("check_new_apps", checkNewApps);
            intent.putExtra("reset_reduced_bytes", resetBytes);
            intent.putExtra("ignore_google_play", forceToGooglePlay);
            // From Android O on, starting a background service needs startForegroundService, which
            // obliges the service to enter the foreground soon after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            return true;
        } catch (Exception ex) {
            ErrorLogger.logError("XVpnService: ", "sendStartVpn: ", ex, TAG);
            return false;
        }
    }

    public static boolean startVpn(final Context context, final boolean granted, final boolean checkNewApps, final boolean resetBytes, final boolean forceToGooglePlay) {
        // Same as sendStartVpn with an empty trigger and no wake lock.
        return sendStartVpn(context, "", false, granted, checkNewApps, resetBytes, forceToGooglePlay);
    }

    /**
     * Sends action_stop_vpn; unlike sendStartVpn it reports no result, and exceptions are only
     * logged.
     */
    public static void sendStopVpn(final Context context, final String trigger, final boolean wakeup) {
        try {
            if (wakeup) {
                WakeLockHelper.acquire(context, WakeLockHelper.DEFAULT_TIMEOUT);
            }
            Intent intent = new Intent(context, XVpnService.class);
            intent.setAction("action_stop_vpn");
            intent.putExtra("trigger_method", trigger);
            intent.putExtra("wakeup_needed", wakeup);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception ex) {
            ErrorLogger.logError("XVpnService: ", "sendStopVpn: ", ex, TAG);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // VpnService.onBind returns its own binder only for the VpnService.SERVICE_INTERFACE
        // action; for any other bind the app's control binder is returned instead.
        IBinder binder = super.onBind(intent);
        if (binder != null) {
            Log.d(TAG, "XVpnService: onBind: VpnService");
            return binder;
        } else {
            Log.d(TAG, "XVpnService: onBind: Unblock");
            return new VpnControlBinder();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "XVpnService: onCreate");
        context = this;

        appStore = new AppListManager(context);
        settings = new PreferenceStore(context);
        notifier = new NotificationHelper(context);

        // Event handling runs on this dedicated looper, so work posted to eventHandler does not
        // block the main thread; onDestroy quits it.
        eventThread = new HandlerThread("XVpnService_EventHandlerThread");
        eventThread.start();
        eventHandler = new VpnEventHandler(this, this, eventThread.getLooper());

        // Reset so a later start with no action intent, as after an automatic restart, stops the
        // service.
        firstStart = true;
        totalBytes = 0;
        // -1 is the value every reset in this class uses for the baseline passed to the
        // notification helper.
        bytesBaseline = -1;
        // Used by setupVpn to work out how long to wait after a close; set to now so the value is
        // never zero.
        lastCloseTime = System.currentTimeMillis();

        // apps changed observer
        context.getContentResolver().registerContentObserver(AppsProviderContract.APPS_URI, true, appsObserver);

        // apps added/removed receiver
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter1.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter1.addDataScheme("package");
        context.registerReceiver(packageReceiver, filter1);

        // language changed receiver
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction(Intent.ACTION_LOCALE_CHANGED);
        // The same receiver instance handles both filters, so onDestroy unregisters it once.
        context.registerReceiver(packageReceiver, filter2);

        // network state callback
        try {
            callbackRegistered = false;
            final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder netReq = new NetworkRequest.Builder();
            netReq.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            // Two transport types in one request match a network having either one, so Wi-Fi and
            // cellular changes both reach networkCallback.
            netReq.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            if (cm != null) {
                cm.registerNetworkCallback(netReq.build(), networkCallback);
                callbackRegistered = true;
            }
        } catch (Exception ex) {
            Log.e(TAG, "XVpnService: registerNetworkCallback: " + ex);
        }

        // show connecting notification now
        settings.setVpnStatus(4);
        notifier.cancel();
        notifier.showNotification(context, appStore, settings, null, bytesBaseline);
        Log.d(TAG, "XVpnService: onCreate: shown connecting notification");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "XVpnService: onStartCommand: startId=" + startId + ", onCreate=" + firstStart);
        // A null intent or a missing action means the system restarted the service itself; it is
        // stopped only if no real command has arrived since onCreate, so a running VPN is kept.
        if (intent == null || intent.getAction() == null) { // stop service when service restarted automatically
            Log.e(TAG, "XVpnService: onStartCommand: no action");
            if (firstStart) {
                stopSelf(startId);
            }
            return START_NOT_STICKY;
        } else {
            firstStart = false;
        }
        // Decides at the end whether the wake lock is released here; paths that set it to false
        // end in stopVpn(true), whose stopSelf leads to onDestroy, which releases it.
        boolean workDone = true; // VPN has been stopped or updated or failed to setup

        final int lastStatus = settings.getVpnStatus();
        final String trigger = intent.getStringExtra("trigger_method");
        final boolean wakeup = intent.getBooleanExtra("wakeup_needed", false);
        if (wakeup) {
            // -1L is passed where the senders pass DEFAULT_TIMEOUT.
            WakeLockHelper.acquire(context, -1L);
        }
        Log.d(TAG, "XVpnService: onStartCommand: startId=" + startId + ", action=" + intent.getAction() + ", trigger={" + trigger + "}, wakeup=" + wakeup);

        switch (intent.getAction()) {
            case "action_stop_vpn": {
                // While the system keeps this VPN Always-on, the service is not stopped here; the
                // user is sent to the VPN settings to turn the mode off there.
                if (FeatureUtils.canDetectAlwaysOnVpn() && FeatureUtils.isAlwaysOnVpnEnabled(context)) {
                    Toast.makeText(context, R.string.always_on_mode_turn_off_toast_description, Toast.LENGTH_SHORT).show();
                    FeatureUtils.openVpnSettings(context, true);
                } else {
                    stopVpn(true);
                    workDone = false;
                }
                Log.d(TAG, "XVpnService: onStartCommand: startId=" + startId + ", stop vpn release=" + workDone);
                break;
            }
            case "action_suspend_vpn": {
                // Suspend closes the interface and sets status 3 but keeps the service alive, so
                // the network callbacks can bring the VPN back.
                stopVpn(false);
                break;
            }
            case "action_reblock_package": {
                final String pckName = intent.getStringExtra("package_name");
                final boolean blockedWifi = intent.getBooleanExtra("blocked_wifi", false);
                final boolean blockedMobile = intent.getBooleanExtra("blocked_mobile", false);

                // A negative uid means the package could not be resolved, and the rule is left
                // unchanged.
                final int uid = FeatureUtils.getUid(context, pckName);
                if (uid >= 0) {
                    boolean firewallStatus = appStore.isBlocked(pckName, 0, 0);
                    if (!firewallStatus) {
                        Toast.makeText(context, context.getString(R.string.blocked_internet_access_for_ps, FeatureUtils.getAppLabel(context, pckName)), Toast.LENGTH_SHORT).show();
                        // allowed app -> block internet access
                        appStore.setBlocked(true, String.valueOf(uid), (blockedWifi || blockedMobile) ? "1" : "0", blockedWifi ? "1" : "0", blockedMobile ? "1" : "0");
                        // The rule change only takes effect when the VPN is rebuilt, so a new
                        // start command is sent to this same service.
                        startVpn(context, false, false, false, false);
                    }
                }
                break;
            }
            case "action_update_package": {
                final String pckName = intent.getStringExtra("package_name");
                final boolean unblocked = intent.getBooleanExtra("unblocked", false);
                final boolean wifiBlocked = intent.getBooleanExtra("blocked_wifi", false);
                final boolean mobileBlocked = intent.getBooleanExtra("blocked_mobile", false);
                eventHandler.updatePackage(pckName, unblocked, wifiBlocked, mobileBlocked);
                break;
            }
            // The system starts an Always-on VPN with this action and no extras, so the defaults
            // below apply: permission not assumed, new apps checked, counters kept.
            case VpnService.SERVICE_INTERFACE:
            case "action_start_vpn": {
                if (lastStatus != 1) {
                    // reset tips only if vpn was not running
                    settings.setShowAlwaysOnTip(true);
                    settings.setShowBatteryOptimizationTip(true);
                }
                boolean granted = intent.getBooleanExtra("prepared_vpn", false);
                final boolean checkNewApps = intent.getBooleanExtra("check_new_apps", true);
                final boolean resetCounter = intent.getBooleanExtra("reset_reduced_bytes", false);
                final boolean forceToGooglePlay = intent.getBooleanExtra("ignore_google_play", false);

                Log.d(TAG, "XVpnService: onStartCommand: startId=" + startId + ", prepared=" + granted + ", checkNewApps=" + checkNewApps + ", resetReducedBytes=" + resetCounter + ", play=" + forceToGooglePlay);
                this.checkNewApps = checkNewApps;
                // Resetting both counters makes the byte figure and baseline in the notification
                // start over.
                if (resetCounter) {
                    totalBytes = 0;
                    bytesBaseline = -1;
                }

                int result = setupVpn(granted, this.checkNewApps, forceToGooglePlay);
                Log.d(TAG, "XVpnService: onStartCommand: startId=" + startId + ", setup vpn res=" + result);
                // Results 4 (setup pending or already in progress) and 2 (failed) keep the wake
                // lock held here; only 3 (suspended for no network) releases it at this point.
                workDone = result != 4 && result != 2;
                break;
            }
        }

        if (workDone) {
            WakeLockHelper.release(context);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() { // notify when user stop firewall or other vpn service wants to replace firewall
        // Called when the user turns the VPN off in system settings or another VPN takes over; the
        // service stops completely rather than suspending.
        super.onRevoke();
        Log.e(TAG, "XVpnService: onRevoke: stop service");

        stopVpn(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "XVpnService: onDestroy");

        // Each registration is undone and its field set to null so a repeated call does not
        // unregister twice.
        if (appsObserver != null) {
            context.getContentResolver().unregisterContentObserver(appsObserver);
            appsObserver = null;
        }

        if (packageReceiver != null) {
            context.unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }

        // Cleared first so an onLost that arrives during teardown returns early.
        callbackRegistered = false;
        if (networkCallback != null) {
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    cm.unregisterNetworkCallback(networkCallback);
                }
            } catch (Exception ex) {
                Log.e(TAG, "XVpnService: unregisterNetworkCallback: " + ex);
            }
            networkCallback = null;
        }

        stopUpdater();
        // stopVpn may call eventHandler.reblock, so it runs before the handler is shut down below.
        stopVpn(true);

        VpnEventHandler handler = eventHandler;
        // Pending messages of kinds 1 and 2 are dropped under the handler's lock so none run after
        // shutdown.
        synchronized (handler) {
            handler.removeMessages(1);
            handler.removeMessages(2);
            handler.shutdown();
            Log.d(TAG, VpnEventHandler.TAG_PREFIX + "shutdownHandler");
        }
        // quitSafely lets messages already due finish before the looper exits.
        eventThread.quitSafely();

        WakeLockHelper.release(context);
    }

    public ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            // Settings are read fresh on each event because the user can change them while the
            // service runs.
            final boolean blockEachNetType = settings.isBlockPerNetworkType();
            final int vpnStatus = settings.getVpnStatus();
            // Stays -1 when the network is null, its info is missing, its type is neither Wi-Fi
            // nor mobile, or the lookup throws.
            int newType = -1;
            if (network != null) {
                try {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (cm != null) {
                        NetworkInfo networkInfo = cm.getNetworkInfo(network);
                        if (networkInfo != null) {
                            int type = networkInfo.getType();
                            if (type == ConnectivityManager.TYPE_WIFI) {
                                newType = 1;
                            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                                newType = 2;
                            }
                        }
                    }
                } catch (Exception ex) {
                    BuilderErrorLogger.appendAndLogError(new StringBuilder(), FeatureUtils.LOG_PREFIX, "getNetworkType: ", ex, TAG);
                    newType = -1;
                }
            }
            Log.d(TAG, "XVpnService: NetworkCallback: onAvailable: status=" + vpnStatus + ", net=" + networkType + "/" + newType + ", " + blockEachNetType);
            if (newType == 1 || newType == 2) {
                // Only a change of network type triggers work, so a second callback for the same
                // kind of network does nothing.
                if (networkType != newType) {
                    networkType = newType; // remember type
                    boolean reloadVpn;
                    if (blockEachNetType) {
                        // With per-network rules the tun must be rebuilt even while running or
                        // connecting, so settingUp is cleared to keep setupVpn from ignoring the
                        // call; without them only a suspended VPN needs to come back.
                        reloadVpn = (vpnStatus == 3 || vpnStatus == 1 || vpnStatus == 4); // can be reload VPN now
                        if (reloadVpn) {
                            settingUp = false; // allow resetup vpn
                        }
                    } else {
                        reloadVpn = (vpnStatus == 3); // can be reload VPN now
                    }
                    // firstStart is still true before the first start command, and setupVpn is not
                    // called then.
                    if (reloadVpn && !firstStart /* not call setupVpn() at the first time */) { // reload VPN rule
                        Log.d(TAG, "XVpnService: NetworkCallback: onAvailable: network ok, connect vpn");
                        setupVpn(false, checkNewApps, false);
                    }
                }
            } else if (!FeatureUtils.hasActiveNetwork(context)) {
                // no available network
                networkType = -1; // remember type

                // A suspended VPN with no network left is stopped for good; a running one is left
                // as it is here.
                if (vpnStatus == 3) {
                    Log.d(TAG, "XVpnService: NetworkCallback: onAvailable: no network, disconnect vpn, stop service");
                    stopVpn(true);
                }
            }
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            // onLost is ignored until registration has succeeded and again once onDestroy has
            // begun; onAvailable has no such check.
            if (!callbackRegistered) { // ignore if receiver wasn't registered
                return;
            }
            final boolean blockEachNetType = settings.isBlockPerNetworkType();
            final int vpnStatus = settings.getVpnStatus();
            // Uses the network still active after the loss, not the lost one, so losing Wi-Fi
            // while mobile data is up gives 2.
            int newType = FeatureUtils.getActiveNetworkType(context);
            Log.d(TAG, "XVpnService: NetworkCallback: onLost: status=" + vpnStatus + ", net=" + networkType + "/" + newType + ", " + blockEachNetType);
            if (newType == 1 || newType == 2) {
                // has another active network
                if (networkType == newType) {
                    return; // nothing changed -> not refresh
                }
                networkType = newType; // remember type
                boolean reloadVpn;
                if (blockEachNetType) {
                    reloadVpn = (vpnStatus == 3 || vpnStatus == 1 || vpnStatus == 4); // can be reload VPN now
                    if (reloadVpn) {
                        settingUp = false; // allow resetup vpn
                    }
                } else {
                    reloadVpn = (vpnStatus == 3); // can be reload VPN now
                }
                // Same rule as onAvailable: no reload unless the status allows it and a start
                // command has already arrived.
                if (!reloadVpn || firstStart /* not call setupVpn() at the first time */) {
                    return;
                }
                Log.d(TAG, "XVpnService: NetworkCallback: onLost: has new active network, connect vpn");
            } else {
                // no active network
                networkType = -1;
                // With no network left, only a running or connecting VPN (status 1 or 4) is
                // touched.
                if (vpnStatus != 1 && vpnStatus != 4) {
                    return;
                }
                // With the suspend setting, the VPN is closed but the service stays, so
                // onAvailable can restart it once status 3 is set.
                boolean suspendVpn = settings.isSuspendWhenNoNetwork();
                if (suspendVpn) {
                    Log.d(TAG, "XVpnService: NetworkCallback: onLost: no network, disconnect vpn, keep service");
                    stopVpn(false); // stop vpn but keep service
                    return;
                }
                Log.d(TAG, "XVpnService: NetworkCallback: onLost: no network, not suspend");
                // Without the suspend setting, per-network rules still require a rebuild so the
                // no-network rule set applies; otherwise the VPN is left running.
                if (!blockEachNetType) {
                    return;
                }
            }
            setupVpn(false, checkNewApps, false);
        }
    };

    /**
     * Returns 4 when setup has been handed to establishVpn or one is already in progress, 3 when
     * it was suspended because no network is active, and 2 on any failure, each failure having
     * called stopVpn(true). Being synchronized, it cannot run at the same time as stopVpn.
     */
    public final synchronized int setupVpn(boolean granted, final boolean checkNewApps, final boolean forceToGooglePlay) {
        FeatureUtils.disableUnavailableFeatures(context, settings, null, null);
        Log.d(TAG, "XVpnService: setupVpn: prepared=" + granted + ", net=" + networkType + ", checkNewApps=" + checkNewApps + ", callback=" + callbackRegistered + ", play=" + forceToGooglePlay);
        // Status 4 and the connecting notification are set before the settingUp check, so even an
        // ignored call shows connecting.
        settings.setVpnStatus(4);
        notifier.cancel();
        notifier.showNotification(context, appStore, settings, null, bytesBaseline);

        if (settingUp) {
            Log.d(TAG, "XVpnService: setupVpn: already setting, ignored");
            return 4;
        }
        settingUp = true;

        // When the caller says permission was granted, prepareVpn is skipped entirely.
        if (!granted) {
            Object prepareResult = prepareVpn(context);
            Log.d(TAG, "XVpnService: setupVpn: prepareVpn: " + prepareResult);
            // Without consent the service cannot ask the user itself, so it stops, shows a
            // reminder and tries to open the app's activity, where consent can be requested.
            if (prepareResult instanceof Intent) { // need user interaction because do not have permission
                Toast.makeText(context, getResources().getString(R.string.can_not_prepare_vpn_open_app_and_try_again), Toast.LENGTH_SHORT).show();
                Log.e(TAG, "XVpnService: setupVpn: can't prepareVpn, stop service");
                stopVpn(true);
                settingUp = false;

                // try to start app now
                DialogFactory.showReminder(this);
                try {
                    NotificationHelper.getActivityIntent(this, 2, true).send();
                } catch (Exception ex) {
                    Log.e(TAG, "XVpnService: setupVpn: start activity: " + ex);
                }
                return 2;
            } else if (prepareResult instanceof Integer) {
                int prepareResultValue = (int) prepareResult;
                if (prepareResultValue == 3) {
                    Log.e(TAG, "XVpnService: setupVpn: can't prepareVpn because of always-on mode, stop service");
                    stopVpn(true);
                    settingUp = false;
                    return 2;
                } else if (prepareResultValue == 4) {
                    Log.e(TAG, "XVpnService: setupVpn: can't prepareVpn because of exception, stop service");
                    stopVpn(true);
                    settingUp = false;
                    return 2;
                }
            }
        }

        // Only applied when the network callback is registered, since otherwise no callback could
        // restart the VPN once a network returns.
        if (callbackRegistered && !FeatureUtils.hasActiveNetwork(context) && settings.isSuspendWhenNoNetwork()) {
            // no network, for battery saving
            Log.e(TAG, "XVpnService: setupVpn: no active network, keep service");
            Toast.makeText(context, context.getResources().getString(R.string.automatically_turn_on_net_blocker_when_network_is_active_2), Toast.LENGTH_SHORT).show();
            stopVpn(false);
            settingUp = false;
            return 3;
        }

        long waitTime = 0;
        if (oldInterface != null) {
            // Waits out the rest of a 2000 ms window since the last close; for example, a close
            // 500 ms ago gives 1500 ms, and one 3 s ago gives 0.
            waitTime = 2000L - (System.currentTimeMillis() - lastCloseTime);
            if (waitTime < 0) {
                waitTime = 0;
            }
            Log.e(TAG, "XVpnService: setupVpn: wait for closing old interface: " + waitTime);
        }

        // The running interface becomes the old one, and its byte counter is stopped before a
        // replacement is established.
        oldInterface = tunInterface;
        if (oldInterface != null) {
            Log.d(TAG, "XVpnService: setupVpn: stopping current");
            stopUpdater();
        }

        // the old interface is not closed immediately
        if (!eventHandler.establishVpn(checkNewApps, forceToGooglePlay, waitTime)) {
            Log.e(TAG, "XVpnService: setupVpn: failed to establishVpn, stop service");
            stopVpn(true);
            settingUp = false;
            return 2;
        }
        // 4 means setup is in progress rather than finished.
        return 4; // establishVpn() will update status to running
    }

    public final void startUpdater() {

        // Counts bytes read from the tun descriptor and refreshes the notification, then pauses
        // about 10 s before the next read.
        updaterThread = new Thread(new Runnable() {

            @Override
            public void run() {
                int len;
                long sleep;
                String old = null;
                String newVal = null;
                // 32767 bytes is the most a single read can add to totalBytes.
                byte[] buffer = new byte[32767];
                // The stream wraps the current tunInterface and is closed when the loop ends; a
                // failed read also ends the thread.
                try (FileInputStream in = new FileInputStream(tunInterface.getFileDescriptor())) {
                    while (true) {
                        if (updaterThread.isInterrupted()) {
                            Log.e(TAG, "XVpnService: updater: interrupted");
                            break;
                        }

                        try {
                            len = in.read(buffer);
                            if (len > 0) {
                                totalBytes += len;
                                newVal = FeatureUtils.formatBytes(context, totalBytes);
                                // The notification is updated only when the formatted text
                                // changes, so growth too small to show causes no update.
                                if (newVal != null && !newVal.equals(old)) {
                                    notifier.updateNotification(context, appStore, settings, newVal, bytesBaseline, false);
                                    old = newVal;
                                }
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "XVpnService: updater: failed to read: " + ex);
                            break;
                        }

                        // wait some time
                        sleep = 0;
                        while (sleep < 10000L) {
                            if (updaterThread.isInterrupted()) {
                                Log.e(TAG, "XVpnService: updater: interrupted while delaying");
                                sleep = -1;
                                break;
                            }

                            try {
                                Thread.sleep(10L);
                                sleep += 10L;
                            } catch (Exception ex) {
                                Log.e(TAG, "XVpnService: updater: failed to sleep: " + ex);
                                sleep = -1;
                                break;
                            }
                        }
                        if (sleep == -1) {
                            break;
                        }
                    }
                    Log.d(TAG, "XVpnService: updater: done");
                } catch (Exception ex) {
                    BuilderErrorLogger.appendAndLogError(new StringBuilder(), "XVpnService: ", "updater: stopped: ", ex, TAG);
                }
            }
        });
        updaterThread.start();
    }

    /**
     * Only requests the stop; it does not wait for the thread to finish.
     */
    public final void stopUpdater() {
        if (updaterThread != null) {
            try {
                updaterThread.interrupt();
            } catch (Exception ex) {
                Log.d(TAG, "XVpnService: stopUpdaterThread: " + ex);
            }
        }
    }

    /**
     * With stopService true the service ends: the temporarily unblocked package is reblocked, both
     * descriptors are cleared, status 2 is stored, the foreground is dropped and stopSelf is
     * called. With false the VPN is suspended as status 3, the descriptor fields are kept, and the
     * notification shows the current byte count.
     */
    public final synchronized void stopVpn(boolean stopService) {
        closeInterface(tunInterface);
        closeInterface(oldInterface);
        // Start of the window that setupVpn waits out before establishing a new interface.
        lastCloseTime = System.currentTimeMillis();

        stopUpdater();

        if (stopService) {
            if (eventHandler.unblockedPackage != null) {
                eventHandler.reblock(false);
            }
            tunInterface = null;
            oldInterface = null;
            settings.setVpnStatus(2); // stopped
            try {
                stopForeground(true);
            } catch (Exception ex) {
                Log.e(TAG, "XVpnService: stopVpn: stopForeground: " + ex.toString());
            }
            notifier.cancelAll();
            notifier.cancel();
            // The final notification is built from the application context with baseline -1.
            notifier.showNotification(getApplicationContext(), appStore, settings, null, -1);
        } else {
            settings.setVpnStatus(3); // suspended
            notifier.cancel();
            notifier.showNotification(context, appStore, settings, FeatureUtils.formatBytes(context, totalBytes), bytesBaseline);
        }

        if (stopService) {
            stopSelf();
        }
    }

    /**
     * Builder.addAllowedApplication throws for an unknown package name, or after disallowed apps
     * were added; failures are logged and reported as false instead of ending the setup.
     */
    public final boolean addAllowedApp(Builder builder, String app) {
        try {
            builder.addAllowedApplication(app);
            return true;
        } catch (Exception ex) {
            Log.e(TAG, "XVpnService: Failed to addAllowedApplication: " + app + ", " + ex);
            return false;
        }
    }

    /**
     * Mirror of addAllowedApp for the disallowed list; it throws for an unknown package, or after
     * allowed apps were added.
     */
    public final boolean addDisallowedApp(Builder builder, String app) {
        try {
            builder.addDisallowedApplication(app);
            return true;
        } catch (Exception ex) {
            Log.e(TAG, "XVpnService: Failed to addDisallowedApplication: " + app + ", " + ex);
            return false;
        }
    }

    /**
     * Accepts null, and close errors are only logged, so stopVpn can close both fields
     * unconditionally.
     */
    public final void closeInterface(ParcelFileDescriptor vpnInterface) {
        if (vpnInterface != null) {
            try {
                Log.d(TAG, "XVpnService: closeInterface: " + vpnInterface);
                vpnInterface.close();
            } catch (Exception ex) {
                Log.e(TAG, "XVpnService: closeInterface: error: " + ex.toString());
            }
        }
    }

    public BroadcastReceiver packageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                // do nothing.
            } else {
                Log.d(TAG, "XVpnService: BroadcastReceiver.onReceive: action=" + intent.getAction());
                switch (intent.getAction()) {
                    case Intent.ACTION_PACKAGE_ADDED: {
                        // when an app was installed or updated -> add/update to app list
                        FeatureUtils.handlePackageChange(context, appStore, settings, notifier, true, intent);
                        break;
                    }
                    case Intent.ACTION_PACKAGE_REMOVED: {
                        // when an app was removed -> delete it in app list
                        FeatureUtils.handlePackageChange(context, appStore, settings, notifier, false, intent);
                        break;
                    }
                    case Intent.ACTION_LOCALE_CHANGED: {
                        // The app list is not rebuilt while a setup is in progress or while the
                        // VPN is not running.
                        if (settingUp || settings.getVpnStatus() != 1) {
                            Log.e(TAG, "XVpnService: BroadcastReceiver.onReceive: setting vpn, not reload apps");
                            return;
                        }
                        final String currentLang = Locale.getDefault().toString();
                        final String lastLang = settings.getString("default_locale");
                        // The stored locale string avoids a rebuild when the broadcast arrives but
                        // the default locale is unchanged.
                        if (!currentLang.equals(lastLang)) {
                            settings.putString("default_locale", Locale.getDefault().toString());
                            // Whether the list was empty is passed on to buildAppInfoList as its
                            // sixth argument, negated.
                            boolean isEmpty = appStore.getAppCount() < 1;
                            Log.d(TAG, "XVpnService: BroadcastReceiver.onReceive: reloading app list: empty=" + isEmpty);
                            List<ApplicationInfo> installedApps = FeatureUtils.getInstalledApps(context);
                            if (installedApps == null) {
                                break;
                            }
                            ArrayList<MediaItem> apps = FeatureUtils.buildAppInfoList(context, appStore, null, settings, installedApps, !isEmpty, false);
                            // An empty result leaves the existing list in place rather than
                            // deleting every app.
                            if (apps.size() > 0) {
                                appStore.deleteAllApps(false);
                                appStore.insertApps(false, apps);
                                settings.setInstalledAppsHashCode(FeatureUtils.getAppsHashCode(installedApps));
                                settings.setNeedsReloadAppList(false);
                                Log.d(TAG, "XVpnService: BroadcastReceiver.onReceive: updated app list");

                                // update title of apps
                                XVpnService.this.context.getContentResolver().notifyChange(AppsProviderContract.APP_LABELS_URI, null);
                            }
                        }
                        break;
                    }
                }
            }
        }
    };

    /**
     * Created with new Handler() while the service object is constructed, so onChange runs on that
     * thread's looper.
     */
    public ContentObserver appsObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            Log.d(TAG, "XVpnService: ContentObserver.Apps: " + uri.toString());
            try {
                // Any change to the app list restarts the VPN with permission not assumed and
                // counters kept; if the start intent cannot be sent, the status is set to stopped
                // and the notification refreshed.
                if (!startVpn(context, false, false, false, false)) {
                    Toast.makeText(context, context.getResources().getString(R.string.failed_to_establish_vpn), Toast.LENGTH_SHORT).show();
                    settings.setVpnStatus(2);
                    notifier.cancel();
                    notifier.showNotification(getApplicationContext(), appStore, settings, null, -1);
                }
            } catch (Exception ex) {
                BuilderErrorLogger.appendAndLogError(new StringBuilder(), "XVpnService: ", "ContentObserver.Apps: ", ex, TAG);
            }
        }
    };

    /**
     * Binder returned to clients that bind with an action other than VpnService.SERVICE_INTERFACE;
     * its methods mirror the start and update-package commands.
     */
    public class VpnControlBinder extends IXVpnService.Stub {

        @Override
        public boolean configure(boolean granted, boolean checkNewApps, boolean resetByteCount, boolean forceToGooglePlay) {
            XVpnService.this.checkNewApps = checkNewApps;
            if (resetByteCount) {
                totalBytes = 0;
                bytesBaseline = -1;
            }
            // Returns true whenever setupVpn returns 4, which includes a call ignored because
            // another setup was already in progress.
            return (setupVpn(granted, XVpnService.this.checkNewApps, forceToGooglePlay) == 4);
        }

        @Override
        public void setAppRule(String pckName, boolean unblocked, boolean wifiBlocked, boolean mobileBlocked) {
            // Passed straight to the event handler, as for the action_update_package command.
            eventHandler.updatePackage(pckName, unblocked, wifiBlocked, mobileBlocked);
        }
    }
}
