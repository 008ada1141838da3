/*
 * Shows a prompt for one blocked package named in the launching intent, offering to keep it
 * blocked, unblock it, or unblock it with a reblock notification. onCreate reads the package,
 * loads a banner ad, binds the VPN service on a later main-thread turn and reads the stored block
 * state into the icons and the wifi and mobile flags. All three buttons set flags and go through
 * onBackPressed, which pushes the rule to the service, clears the uid's block and reconfigures the
 * VPN, writing the block back if that fails. It then shows a toast and exits after a delay that
 * depends on the ad state.
 */
package app.soldavo.android.netblocker.appmonitor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ads.AdUtils;
import app.ads.ui.BannerAdManager;
import app.soldavo.android.netblocker.MainActivity;
import app.soldavo.android.netblocker.R;
import app.soldavo.android.netblocker.vpn.XVpnService;
import applist.AppListManager;
import connection.VpnServiceConnection;
import main.IXVpnService;
import app.prefs.FeatureUtils;
import app.prefs.NotificationHelper;
import app.prefs.PreferenceStore;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public class UnblockActivity extends AppCompatActivity {


    public Context context;
    public BannerAdManager adManager;
    public PreferenceStore preferences;
    public AppListManager ruleStore;
    public Handler handler;

    public String packageName;
    public String appLabel;
    /**
     * Read by the onBackPressed runnable: wifiBlocked and mobileBlocked hold the state found in
     * onCreate, while unblocked and unblockedForever are set only by their buttons.
     */
    public boolean unblocked;
    public boolean unblockedForever;
    public boolean wifiBlocked;
    public boolean mobileBlocked;

    //1: Loaded
    //0: Loading
    //-1: not supported or error
    public volatile int loadState = 0;
    /**
     * Set only by the three buttons; a plain back press leaves it false, so the exit then has no
     * delay.
     */
    public boolean clicked;
    /**
     * Set on the first exit request so later back presses or button taps do nothing.
     */
    public boolean finishing;
    public View progressLayout;
    public View buttonsLayout;

    /**
     * Null until bound and again after onDestroy; each use in this class checks for null and falls
     * back to an intent or a static call.
     */
    public IXVpnService vpnService;
    public ServiceConnection serviceConnection;

    /**
     * Prefers the bound service's setAppRule and returns on success. When unbound or when that
     * call throws RemoteException, the same four values go to XVpnService as an
     * action_update_package intent. Failures to start the service are logged, not thrown.
     */
    public static void updateInUsePackage(UnblockActivity activity, String packageName, boolean unblocked,
                                          boolean blockedWifi, boolean blockedMobile) {

        if (activity.vpnService != null) {
            try {
                activity.vpnService.setAppRule(packageName, unblocked, blockedWifi, blockedMobile);
                return;
            } catch (RemoteException e) {
                Log.e("jdoe_netblocker", "UnblockActivity: updateInUsePackage: " + e);
            }
        }
        // Not bound or the call failed: send the update to the service by intent
        Context context = activity.context;
        try {
            Intent intent = new Intent(context, XVpnService.class);
            intent.setAction("action_update_package");
            intent.putExtra("package_name", packageName);
            intent.putExtra("unblocked", unblocked);
            intent.putExtra("blocked_wifi", blockedWifi);
            intent.putExtra("blocked_mobile", blockedMobile);
            // From Android O a background start of a plain service is refused, so the foreground
            // variant is used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            Log.e("jdoe_netblocker", "XVpnService: updateInUsePackage: " + e);
        }
    }

    /**
     * Exactly one of the two layouts is visible; INVISIBLE keeps both in the layout so nothing
     * shifts.
     */
    public final void setLoading(boolean loading) {
        progressLayout.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        buttonsLayout.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        if (finishing) {
            Log.e("jdoe_netblocker", "UnblockActivity: onBackPressed: already");
            return;
        }

        finishing = true;
        setLoading(true);

        // Posted so the progress view can draw before the work starts; the work itself still runs
        // on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean reconnected = false;
                Log.d("jdoe_netblocker", "UnblockActivity: onBackPressed: package=" + packageName
                    + ", unblocked=" + unblocked + ", unblockedForever=" + unblockedForever);

                if (packageName != null) {
                    updateInUsePackage(UnblockActivity.this, packageName, unblocked, wifiBlocked, mobileBlocked);
                    if (unblocked || unblockedForever) {
                        // A negative uid means the lookup failed; then no rule changes,
                        // reconnected stays false and the failure toast is shown.
                        final int uid = FeatureUtils.getUid(context, packageName);
                        // The VPN is reconfigured only when setNetBlocked reports a change for
                        // this uid.
                        if (uid >= 0 && ruleStore.setNetBlocked(false, uid, false)) {
                            boolean calledService = false;
                            if (vpnService != null) {
                                try {
                                    reconnected = vpnService.configure(false, false, false, false);
                                    calledService = true;
                                } catch (RemoteException e) {
                                    Log.e("jdoe_netblocker", "UnblockActivity: reconnectVpn: " + e);
                                }
                            }
                            // Used when the service is not bound or the bound call threw.
                            if (!calledService)
                                reconnected =
                                    XVpnService.startVpn(context, false, false, false, false);
                            // Restores the prior block when no reconnect happened: the internet
                            // column is 1 if either network was blocked, and wifi and mobile
                            // follow their flags; e.g. wifiBlocked true and mobileBlocked false
                            // writes 1, 1, 0.
                            if (!reconnected)
                                ruleStore.setBlocked(false, String.valueOf(uid),
                                    !(wifiBlocked || mobileBlocked) ? "0" : "1",
                                    wifiBlocked ? "1" : "0", !mobileBlocked ? "0" : "1");
                        }
                        // The notification is only posted after a successful reconnect; its tap
                        // sends action_reblock_package with the saved wifi and mobile flags.
                        if (unblockedForever && reconnected) {
                            NotificationHelper notificationHelper = new NotificationHelper(context);
                            Intent intent = new Intent(context, XVpnService.class);
                            intent.putExtra("package_name", packageName);
                            intent.putExtra("blocked_wifi", wifiBlocked);
                            intent.putExtra("blocked_mobile", mobileBlocked);
                            intent.setAction("action_reblock_package");
                            if (notificationHelper.isGroupingEnabled()) {
                                // a distinct type keeps one pending intent per package
                                intent.setType("action_reblock_package:" + uid);
                            }
                            // Request code 1 with FLAG_UPDATE_CURRENT: intents that differ only in
                            // extras match, so without the per-uid type every package would share
                            // one pending intent carrying the latest extras.
                            PendingIntent reblockIntent = PendingIntent.getService(context, 1, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                            Notification.Builder builder = new Notification.Builder(context)
                                .setSmallIcon(R.drawable.ic_internet_on)
                                .setContentTitle(FeatureUtils.getAppLabel(context, packageName))
                                .setContentText(context.getString(R.string.notification_warning_unblocked_message))
                                .setContentIntent(reblockIntent)
                                .setGroup("group_key_unblocked_apps")
                                .setAutoCancel(true);
                            // A channel is required for notifications from Android O on.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                builder.setChannelId("net_blocker_notification_channel_id_unblocked");
                            }
                            if (notificationHelper.notificationManager != null) {
                                if (notificationHelper.isGroupingEnabled()) {
                                    // Grouped mode gives each package its own id, uid + 7; e.g.
                                    // uid 10123 posts id 10130, with a group summary under id 6.
                                    notificationHelper.notificationManager.notify(uid + 7, builder.build());
                                    Notification.Builder summaryBuilder = new Notification.Builder(context)
                                        .setSmallIcon(R.drawable.ic_internet_on)
                                        .setContentTitle(context.getString(R.string.no_recent_apps))
                                        .setGroup("group_key_unblocked_apps")
                                        .setGroupSummary(true)
                                        .setAutoCancel(true);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        summaryBuilder.setChannelId("net_blocker_notification_channel_id_unblocked");
                                    }
                                    NotificationManager notificationManager = notificationHelper.notificationManager;
                                    if (notificationManager != null) {
                                        notificationManager.notify(6, summaryBuilder.build());
                                    }
                                } else {
                                    // Ungrouped mode uses the fixed id 7, so each new notification
                                    // replaces the previous one.
                                    notificationHelper.notificationManager.notify(7, builder.build());
                                }
                            }
                        }
                    } else {
                        // Keep-blocked path: no rule change, only the notification for the package
                        // is updated with false.
                        NotificationHelper notificationHelper = new NotificationHelper(context);
                        notificationHelper.updateNotification(context, packageName, false);
                    }
                }
                Log.d("jdoe_netblocker", "UnblockActivity: onBackPressed: loaded=" + loadState + ", clicked=" + clicked);

                // No delay without a button tap or when the ad failed (-1); 600 ms once the ad
                // loaded; while still loading, 1200 ms after a reconnect and 1000 ms otherwise.
                // E.g. tapped, ad loading, reconnect failed gives 1000.
                long delay = 0;
                if (clicked && loadState >= 0) {
                    if (loadState == 1) {
                        delay = 600;
                    } else {
                        if (reconnected) {
                            delay = 1200;
                        } else {
                            delay = 1000;
                        }
                    }
                }
                // Copied to a final local so the inner runnable can read it.
                final boolean success = reconnected;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Only the unblock paths show a toast, with the success or failure text
                        // built from appLabel.
                        if (unblocked || unblockedForever) {
                            Toast.makeText(context, success
                                    ? context.getString(R.string.unblocked_internet_access_for_ps, appLabel)
                                    : context.getString(R.string.failed_unblock_internet_access_for_ps, appLabel),
                                Toast.LENGTH_SHORT).show();
                        }

                        // try to terminate activity
                        mOnBackPressedDispatcher.onBackPressed();
                    }

                }, delay);
            }

        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reloads only when the orientation differs from the ad manager's and an ad has already
        // loaded.
        if (adManager != null && adManager.orientation != newConfig.orientation) {
            Log.d("jdoe_netblocker", "UnblockActivity: onConfigurationChanged");
            if (adManager.loaded)
                adManager.load(this, "ca-app-pub-0000000000000000/0000000000",
                    preferences.isShowAds(), preferences.isShowAdsGuideTip());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unblock);

        // Without a package the activity finishes at once, leaving context, handler, adManager and
        // serviceConnection unset; onDestroy checks the last two for null.
        if (getIntent() != null)
            packageName = getIntent().getStringExtra("package_name");
        Log.d("jdoe_netblocker", "UnblockActivity: " + "onCreate: package=" + packageName);
        if (packageName == null) {
            finish();
            return;
        }

        this.context = this;
        handler = new Handler(getMainLooper());
        preferences = new PreferenceStore(this.context);

        //Start ad view
        adManager = new BannerAdManager(AdSize.MEDIUM_RECTANGLE);
        // Written from the ad callback while the exit runnable reads it, which is why loadState is
        // volatile.
        adManager.listener = new AdListener() {
            @Override
            public void onAdLoaded() {
                loadState = 1;
            }
        };
        loadState = 0;
        boolean showAd = AdUtils.shouldShowAds(context, preferences);
        boolean availableAd =
            adManager.load(this, "ca-app-pub-0000000000000000/0000000000", showAd,
                preferences.isShowAdsGuideTip());
        // A load that returns false marks -1, which turns off the exit delay.
        if (!availableAd) {
            loadState = -1;
        }

        progressLayout = findViewById(R.id.layout_progress);
        buttonsLayout = findViewById(R.id.layout_buttons);

        // Starts with the progress view shown and the buttons hidden.
        setLoading(true);
        // The bind runs on a later main-thread turn, after onCreate returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                serviceConnection = new VpnServiceConnection(UnblockActivity.this);
                bindService(new Intent(context, XVpnService.class),
                    serviceConnection, Context.BIND_AUTO_CREATE);
            }
        });

        // Get the rule
        ruleStore = new AppListManager(this.context);
        // All four flags start false before the stored rule is read below.
        unblocked = unblockedForever = wifiBlocked = mobileBlocked = false;

        appLabel = FeatureUtils.getAppLabel(this.context, packageName);
        ((TextView)findViewById(R.id.tv_app_name)).setText(appLabel);
        ImageView appIconView = findViewById(R.id.iv_nb_app_icon);
        // set icon
        Drawable drawable = FeatureUtils.getAppIcon(this.context, packageName, false);
        if (drawable != null) {
            appIconView.setImageDrawable(drawable);
        }

        // open app in main activity
        appIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the main screen and finishes without the back sequence, so no rule update
                // or toast happens.
                Intent mainActivity = new Intent(context, MainActivity.class);
                startActivity(mainActivity);
                finish();
            }
        });

        // Keep blocked
        findViewById(R.id.btn_keep_block).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keep blocked sets only clicked, so onBackPressed takes the notification-update
                // path.
                clicked = true;
                onBackPressed();
            }
        });

        // Unblock forever
        findViewById(R.id.btn_unblock_forever).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked = true;
                unblockedForever = true;
                onBackPressed();
            }
        });

        // Unblock
        findViewById(R.id.btn_unblock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked = true;
                unblocked = true;
                onBackPressed();
            }
        });

        // Set status icons
        ImageView internetIconView = findViewById(R.id.iv_net_icon);
        ImageView wifiIconView = findViewById(R.id.iv_wifi_icon);
        ImageView mobileIconView = findViewById(R.id.iv_mobile_icon);

        int drawableId;
        // Per-network mode checks type 1 for wifi and type 2 for mobile; each flag is set only
        // when its network is blocked.
        if (preferences.isBlockPerNetworkType()) {
            internetIconView.setVisibility(View.GONE);
            wifiIconView.setVisibility(View.VISIBLE);
            mobileIconView.setVisibility(View.VISIBLE);

            //wifi
            drawableId = R.drawable.ic_wifi_on;
            if (ruleStore.isBlocked(packageName, 0, 1)) {
                drawableId = R.drawable.ic_wifi_off;
                wifiBlocked = true;
            }
            wifiIconView.setImageResource(drawableId);

            //mobile
            drawableId = R.drawable.ic_mobile_on;
            if (ruleStore.isBlocked(packageName, 0, 2)) {
                drawableId = R.drawable.ic_mobile_off;
                mobileBlocked = true;
            }
            mobileIconView.setImageResource(drawableId);
        } else {
            internetIconView.setVisibility(View.VISIBLE);
            wifiIconView.setVisibility(View.GONE);
            mobileIconView.setVisibility(View.GONE);

            drawableId = R.drawable.ic_internet_on;
            // Combined mode checks type 0, and a block there sets both network flags.
            if (ruleStore.isBlocked(packageName, 0, 0)) {
                drawableId = R.drawable.ic_internet_off;
                wifiBlocked = mobileBlocked = true;
            }
            internetIconView.setImageResource(drawableId);
        }
    }

    @Override
    public void onDestroy() {
        Log.d("jdoe_netblocker", "UnblockActivity: onDestroy");
        // unbindService throws if the connection was never registered, e.g. when the posted bind
        // never ran, so the error is only logged.
        try {
            if (serviceConnection != null)
                unbindService(serviceConnection);
        } catch (Exception e) {
            Log.e("jdoe_netblocker", "UnblockActivity: unbindService: " + e);
        }
        // Cleared so any later update falls back to the intent path.
        vpnService = null;

        if (adManager != null)
            adManager.destroy();
        super.onDestroy();
    }
}
