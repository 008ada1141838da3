/*
 * Runs the main screen of a VPN-based app blocker: a list of installed apps, optionally under
 * collapsible groups, whose rows toggle blocking, plus a master switch, search and tip cards. A
 * refresh calls updateAppList, which restarts loader 1; UpdateAppsLoader reads the apps provider
 * off the main thread and posts the list back as a what=1 Message to handleMessage, which hands it
 * to posted list runnables. Searches run through loader 2 and arrive in onLoadFinished instead.
 * Observers and a package receiver, registered in onCreate and released in onDestroy, trigger
 * reloads or react to status and purchase changes.
 */
package app.soldavo.android.netblocker;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAd;

import ads.AdUtils;
import ads.AdViewController;
import ads.BannerAdLoader;
import ads.InterstitialAdManager;
import app.soldavo.android.netblocker.appwidget.XWidgetProvider;
import app.soldavo.android.netblocker.billing.BillingActivity;
import app.soldavo.android.netblocker.billing.BillingManager;
import app.soldavo.android.netblocker.quicksetting.XTileService;
import app.soldavo.android.netblocker.setting.SettingsActivity;
import app.soldavo.android.netblocker.vpn.XVpnService;
import applist.AppListManager;
import group.GroupManager;
import group.GroupsDatabase;
import app.gallery.AlbumFolder;
import app.gallery.MediaItem;
import app.gallery.SelectionEntry;
import app.gallery.SummaryEntry;
import profile.ProfileManager;
import scheduler.BlockSchedulerManager;
import main.BillingProductsListener;
import main.BillingSetupListener;
import main.BuilderErrorLogger;
import main.CreateAppGroupCallback;
import main.ErrorLogger;
import main.IntentLaunchClickListener;
import main.NegativeClickListener;
import main.ProfilesLoadListener;
import main.PurchaseUpdateListener;
import main.ResultOnCancelListener;
import main.SingleItemList;
import app.prefs.AppsProviderContract;
import util.DelegatingClickListener;
import app.prefs.DialogFactory;
import util.DismissClickListener;
import app.prefs.FeatureUtils;
import util.MenuAdapter;
import app.prefs.PreferenceStore;
import app.prefs.ProgressHelper;
import app.prefs.NotificationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity implements Handler.Callback {
    public static final int NO_FLAG;
    /**
     * Wait limits for the donate and ads tips in onCreate, filled in by the static block: 7 days
     * is 604,800,000 ms.
     */
    public static final long WEEK_MILLIS;
    /**
     * 30 days, 2,592,000,000 ms, used instead of the week once the matching tip has been clicked.
     */
    public static final long MONTH_MILLIS;
    /**
     * Its spinner doubles as the loading indicator; several paths read its mRefreshing field
     * before turning it off, to decide whether the next step waits 150 ms.
     */
    public SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Shown by setUiEnabled(false, ...) over the list; its empty click listener in onCreate
     * swallows taps while the controls are locked.
     */
    public View overlayView;
    public View bottomMainMenuLayout;
    public View bottomGroupMenuLayout;
    public View groupMenuCloseButton;
    public LinearLayout groupMenuMoreLayout;
    public TextView selectedCountTextView;
    public LinearLayout vpnSwitchLayout;
    public View noItemsLayout;
    public TextView guideTipDescriptionView;
    public View guideTipLayout;
    public CheckBox alwaysOnTipCheckBox;
    public CheckBox batteryTipCheckBox;
    public LinearLayout alwaysOnTipLayout;
    public LinearLayout batteryTipLayout;
    public LinearLayout donateTipLayout;
    public LinearLayout menuDonateLayout;
    public LinearLayout menuSearchLayout;
    public LinearLayout menuOptionLayout;
    /**
     * Each dialog is kept in a field so a second copy is not stacked while one is showing, and so
     * onDestroy can dismiss it.
     */
    public AlertDialog vpnPermissionDialog;
    public AlertDialog alwaysOnDialog;
    public AlertDialog batteryOptimizationDialog;
    public AlertDialog appMonitorDialog;
    public ProgressHelper progressHelper;
    /**
     * Created by setupListView, or bare by handleMessage when the RecyclerView has no adapter, and
     * set to null in onDestroy after its items are released.
     */
    public AppListAdapter appListAdapter;
    public LinearLayoutManager layoutManager;
    public InterstitialAdManager interstitialAdManager;
    public BannerAdLoader bannerAdLoader;
    public AdViewController adViewController;
    /**
     * Menu items are captured each time the options popup opens and stay null until then, which is
     * why updateMenuState checks each one before use.
     */
    public MenuItem sortByUidItem;
    public MenuItem sortByNameItem;
    public MenuItem showAllAppsItem;
    public MenuItem showRecentAppsItem;
    public MenuItem showSystemAppsItem;
    public MenuItem showLaunchableAppsItem;
    public MenuItem showOnTopItem;
    public MenuItem showAppGroupsItem;
    public MenuItem createGroupItem;
    /**
     * The activity itself, set in onCreate and passed to every helper.
     */
    public Context context;
    /**
     * Built in onCreate with this activity as its Callback on the main thread, so messages sent by
     * UpdateAppsLoader from its worker thread land in handleMessage.
     */
    public Handler handler;
    public AppListManager appsDatabase;
    public GroupsDatabase groupsDatabase;
    public PreferenceStore preferences;
    public Switch masterSwitch;
    public NotificationHelper notificationHelper;
    public RecyclerView appsListView;
    public ProfileManager profileManager;
    public SearchView searchView;
    public BlockSchedulerManager blockScheduler;
    public View recentAppsTextLayout;
    public GroupManager groupManager;
    public TextView noItemTextView;
    public BillingManager billingHelper;
    public TextView appsListHeaderView;
    /**
     * True while the search bar replaces the app bar; set by the search button or a restored
     * query, cleared by the search view's close listener, and read to decide where loaded lists
     * go.
     */
    public volatile boolean searchMode;
    public View appBarLayout;
    /**
     * Cached show option from the store, refreshed by updateMenuState.
     */
    public volatile int listFilter;
    public LinearLayout searchViewLayout;
    public View appsListViewLayout;
    /**
     * Set when toggleVpn starts a connection and cleared once the start is attempted or the status
     * is reset; while set, onResume leaves the master switch as toggled instead of syncing it to
     * the stored status.
     */
    public volatile boolean turningOn = false;
    /**
     * Set before a stop request and by reconnectVpn(true); the next vpn_status change other than 4
     * uses it to reload the banner ad, then clears it.
     */
    public volatile boolean reconnecting = false;
    /**
     * Dispatches on the key named by the changed preference URI. Cases that end with break fall
     * through to refreshing the guide card text, so its list of unpurchased features stays
     * current; cases that return skip that refresh.
     */
    public ContentObserver preferenceObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // Assumes the URI has at least three path segments, with the key at index 2.
            String name = uri.getPathSegments().get(2);
            switch (name) {
                case "vpn_status": {
                    // Read once here so the posted runnable works with the status as it was at
                    // notification time.
                    final int status = preferences.getVpnStatus();
                    Log.d("appdev_netblocker",
                            "MainActivity:ContentObserver.Preference: " + uri.getPathSegments().get(2) + ":" + status);
                    // View work is posted to the main looper.
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            updateUi(status);
                            // Status 4 keeps the controls locked and the refresh spinner on; any
                            // other status unlocks them and stops the spinner.
                            if (status == 4) {
                                setUiEnabled(false, false, false);
                                if (swipeRefreshLayout != null) {
                                    swipeRefreshLayout.setRefreshing(true);
                                }
                            } else {
                                setUiEnabled(true, false, false);
                                if (swipeRefreshLayout != null) {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                                // Each tip helper returns false when its tip should not show now,
                                // so the card is hidden and its show flag cleared; any status
                                // other than 1 therefore removes both cards.
                                if (!showAlwaysOnTipIfNeeded(status)) {
                                    if (alwaysOnTipLayout != null) {
                                        alwaysOnTipLayout.setVisibility(View.GONE);
                                    }
                                    preferences.setShowAlwaysOnTip(false);
                                }
                                if (!showBatteryOptimizationIfNeeded(status)) {
                                    if (batteryTipLayout != null) {
                                        batteryTipLayout.setVisibility(View.GONE);
                                    }
                                    preferences.setShowBatteryOptimizationTip(false);
                                }
                                // The app monitor dialog has its own conditions, checked in
                                // showAppMonitorGuideIfNeeded.
                                showAppMonitorGuideIfNeeded(status);
                                // After a reconnect or stop, the banner reloads 100 ms later, but
                                // only when neither the battery nor the app monitor dialog is on
                                // screen and ads should be shown.
                                if (reconnecting) {
                                    if (batteryOptimizationDialog == null || !batteryOptimizationDialog.isShowing()) {
                                        if (appMonitorDialog == null || !appMonitorDialog.isShowing()) {
                                            if (AdUtils.shouldShowAds(context, preferences)) {
                                                // refresh ads
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        BannerAdLoader loader = bannerAdLoader;
                                                        AdView adView = loader.adView;
                                                        // With no AdView yet the loader builds one;
                                                        // otherwise the existing view reloads the stored
                                                        // request.
                                                        if (adView == null) {
                                                            loader.load(true);
                                                        } else {
                                                            adView.loadAd(loader.adRequest);
                                                        }
                                                    }
                                                }, 100L);
                                            }
                                        }
                                    }
                                }
                                // Cleared on every status except 4, whether or not the banner was
                                // refreshed.
                                reconnecting = false;
                            }
                        }
                    });
                    return;
                }
                case "is_purchased_create_group": {
                    boolean isPurchasedCreateGroup = preferences.isPurchasedCreateGroup();
                    Log.e("appdev_netblocker",
                            "MainActivity:ContentObserver.Preference: isPurchasedCreateGroup: " + isPurchasedCreateGroup);
                    // Features are revoked only once the free trial has also expired, so a running
                    // trial never removes groups or settings.
                    if (!isPurchasedCreateGroup && preferences.isFreeTrialExpired()) {
                        Toast.makeText(context, context.getResources().getString(R.string.purchase_seems_to_be_refunded_or_trial_expired), Toast.LENGTH_LONG).show();
                        // Only custom groups are removed. The same revoke rule repeats in the
                        // purchase cases below: a feature is turned off only when it is not
                        // purchased and the free trial has expired, after a long toast.
                        groupManager.removeCustomGroups();
                    }
                    break;
                }
                case "unblocked_apps":
                    // The count toast only appears while the stored status is 1.
                    if (preferences.getVpnStatus() == 1) {
                        int totalApps = appsDatabase.getAppCount();
                        int unblockedAppsCount = preferences.getInt("unblocked_apps");
                        // A stored -1 is shown as 0 unblocked apps.
                        if (unblockedAppsCount == -1) {
                            unblockedAppsCount = 0;
                        }
                        int blockedAppsCount = preferences.getBlockedAppsCount();
                        Log.d("appdev_netblocker",
                                "MainActivity:ContentObserver.Preference:" + uri.getPathSegments().get(2) + ":"
                                + unblockedAppsCount + "/" + totalApps + ", " + blockedAppsCount);
                        // The message is built from the unblocked, total and blocked counts.
                        String msg = FeatureUtils.getUnblockedAppsMessage(context, unblockedAppsCount, totalApps, blockedAppsCount);
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                    return;
                case "is_purchased_quick_settings": {
                    boolean isPurchasedQuickSettings = preferences.isPurchasedQuickSettings();
                    Log.e("appdev_netblocker",
                            "MainActivity:ContentObserver.Preference: isPurchasedQuickSettings: " + isPurchasedQuickSettings);
                    if (!isPurchasedQuickSettings && preferences.isFreeTrialExpired()) {
                        Toast.makeText(context, context.getResources().getString(R.string.purchase_seems_to_be_refunded_or_trial_expired), Toast.LENGTH_LONG).show();
                        preferences.setQuickSettings(false);
                        // The tile is redrawn only where quick settings tiles are supported.
                        if (FeatureUtils.isQuickSettingsSupported()) {
                            XTileService.updateTile(context);
                        }
                    }
                    break;
                }
                case "show_ads": {
                    // The wanted ad state travels as the fourth path segment; Boolean.parseBoolean
                    // turns anything but "true", in any letter case, into false.
                    boolean showAds = Boolean.parseBoolean(uri.getPathSegments().get(3));
                    // The ad managers exist only after onCreate has set them up.
                    if (interstitialAdManager != null) {
                        if (showAds) {
                            interstitialAdManager.load(MainActivity.this, "ca-app-pub-0000000000000000/0000000000", true, preferences.isDonated());
                            bannerAdLoader.load(true);
                        } else {
                            interstitialAdManager.hide();
                        }
                    }
                    // The list is rebuilt only when the adapter's ad row state disagrees with the
                    // new setting, so an ad row is added or dropped.
                    if (appListAdapter != null && showAds != appListAdapter.hasAdItem) {
                        updateAppList(false, false, false);
                    }
                    return;
                }
                case "is_purchased_hide_ads": {
                    boolean isPurchasedHideAds = preferences.isPurchasedHideAds();
                    Log.e("appdev_netblocker", "MainActivity:ContentObserver.Preference: isPurchasedHideAds: " + isPurchasedHideAds);
                    if (!isPurchasedHideAds) {
                        Toast.makeText(context, context.getResources().getString(R.string.payment_to_hide_ads_seems_to_be_refunded_or_expired), Toast.LENGTH_LONG).show();
                        AdUtils.shouldShowAds(context, preferences);
                    }
                    break;
                }
                case "is_block_per_network_type": {
                    // sync wifi and mobile blocked status of apps blocked on one network only
                    ContentValues values = new ContentValues();
                    values.put("blocked_wifi", 1);
                    values.put("blocked_mobile", 1);
                    String[] selectionArgs = {String.valueOf(1)};
                    try {
                        Log.d("appdev_netblocker",
                                "syncAllBlockedStatus:1 > " + appsDatabase.context.getContentResolver()
                                .update(AppsProviderContract.APPS_URI, values, "use_vpn=? and blocked_wifi!=blocked_mobile", selectionArgs));
                    } catch (Exception e) {
                        // A failed update is logged and the list still reloads.
                        BuilderErrorLogger.appendAndLogError(new StringBuilder(), AppListManager.TAG, "syncAllBlockedStatus, ", e, "appdev_netblocker");
                    }
                    // Reloads with isOnCreate true, the flag a first load uses.
                    updateAppList(true, false, false);
                    break;
                }
                case "is_purchased_light_mode":
                    Log.e("appdev_netblocker",
                            "MainActivity:ContentObserver.Preference: isPurchasedLightMode: true");
                    break;
                case "is_purchased_profiles": {
                    boolean isPurchasedProfiles = preferences.isPurchasedProfiles();
                    Log.e("appdev_netblocker", "MainActivity:ContentObserver.Preference: isPurchasedProfiles: " + isPurchasedProfiles);
                    if (!isPurchasedProfiles && preferences.isFreeTrialExpired()) {
                        Toast.makeText(context, context.getResources().getString(R.string.purchase_seems_to_be_refunded_or_trial_expired), Toast.LENGTH_LONG).show();
                        // Profiles fall back to their reset state in the store.
                        profileManager.resetProfiles(context, preferences);
                    }
                    break;
                }
                case "is_purchased_block_scheduler": {
                    boolean isPurchasedBlockScheduler = preferences.isPurchasedBlockScheduler();
                    Log.e("appdev_netblocker", "MainActivity:ContentObserver.Preference: isPurchasedBlockScheduler: " + isPurchasedBlockScheduler);
                    if (!isPurchasedBlockScheduler && preferences.isFreeTrialExpired()) {
                        Toast.makeText(context, context.getResources().getString(R.string.purchase_seems_to_be_refunded_or_trial_expired), Toast.LENGTH_LONG).show();
                        // Scheduled blocks are cancelled before the scheduler flag is turned off.
                        blockScheduler.cancelAll();
                        preferences.setBlockScheduler(false);
                    }
                    break;
                }
                case "is_purchased_auto_block_new_apps": {
                    boolean isPurchasedAutoBlockNewApps = preferences.isPurchasedAutoBlockNewApps();
                    Log.e("appdev_netblocker", "MainActivity:ContentObserver.Preference: isPurchasedAutoBlockNewApps: " + isPurchasedAutoBlockNewApps);
                    if (!isPurchasedAutoBlockNewApps && preferences.isFreeTrialExpired()) {
                        Toast.makeText(context, context.getResources().getString(R.string.purchase_seems_to_be_refunded_or_trial_expired), Toast.LENGTH_LONG).show();
                        preferences.setAutoBlockNewApps(false);
                    }
                    break;
                }
                case "is_purchased_block_per_network_type": {
                    boolean isPurchasedBlockPerNetworkType = preferences.isPurchasedBlockPerNetworkType();
                    Log.e("appdev_netblocker", "MainActivity:ContentObserver.Preference: isPurchasedBlockPerNetworkType: " + isPurchasedBlockPerNetworkType);
                    if (!isPurchasedBlockPerNetworkType && preferences.isFreeTrialExpired()) {
                        Toast.makeText(context, context.getResources().getString(R.string.purchase_seems_to_be_refunded_or_trial_expired), Toast.LENGTH_LONG).show();
                        // The VPN restarts only when the setter returns true;
                        // updateVpnIfNeeded(-1) then reads the stored status and acts only on 1.
                        if (preferences.setBlockPerNetworkType(false)) {
                            updateVpnIfNeeded(-1);
                        }
                    }
                    break;
                }
                case "is_purchased_view_blocked_data_usage": {
                    boolean isPurchasedViewBlockedDataUsage = preferences.isPurchasedViewBlockedDataUsage();
                    Log.e("appdev_netblocker", "MainActivity:ContentObserver.Preference: isPurchasedViewBlockedDataUsage: " + isPurchasedViewBlockedDataUsage);
                    if (!isPurchasedViewBlockedDataUsage && preferences.isFreeTrialExpired()) {
                        Toast.makeText(context, context.getResources().getString(R.string.purchase_seems_to_be_refunded_or_trial_expired), Toast.LENGTH_LONG).show();
                        // Same restart rule as the per-network case above.
                        if (preferences.setViewBlockedDataUsage(false)) {
                            updateVpnIfNeeded(-1);
                        }
                    }
                    break;
                }
                case "is_purchased_profiles_widget": {
                    boolean isPurchasedProfilesWidget = preferences.isPurchasedProfilesWidget();
                    Log.e("appdev_netblocker", "MainActivity:ContentObserver.Preference: isPurchasedProfilesWidget: " + isPurchasedProfilesWidget);
                    if (!isPurchasedProfilesWidget && preferences.isFreeTrialExpired()) {
                        Toast.makeText(context, context.getResources().getString(R.string.purchase_seems_to_be_refunded_or_trial_expired), Toast.LENGTH_LONG).show();
                        preferences.setProfilesWidget(false);
                        // Widgets are redrawn after the profiles widget is turned off.
                        XWidgetProvider.updateWidgets(context);
                    }
                    break;
                }
                case "is_light_mode":
                    Log.e("appdev_netblocker", "MainActivity:onChange: LightMode: " + preferences.isLightMode());
                    // recreate() rebuilds the activity, and onCreate picks the theme from
                    // isLightMode before inflating the layout.
                    recreate();
                    return;
                // Keys not listed here are ignored without the guide refresh.
                default:
                    return;
            }
            // Refreshes the guide card only if it is already visible, forcing the guide part on
            // and reading the trial flag from the store.
            showGuideTip(Boolean.TRUE, null, true);
        }
    };
    /**
     * Any change under the apps URI reloads the list with the refresh spinner; UpdateAppsLoader
     * notifies this URI itself when it marks the list for a full reload, which starts the
     * follow-up load.
     */
    public ContentObserver appsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            Log.d("appdev_netblocker", "MainActivity:ContentObserver.Apps: " + uri.toString());
            updateAppList(false, false, false);
        }
    };
    /**
     * Group changes reload the list the same way.
     */
    public ContentObserver groupsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            Log.e("appdev_netblocker", "MainActivity:ContentObserver.Groups: " + uri.toString());
            updateAppList(false, false, false);
        }
    };
    /**
     * Only package add and remove broadcasts reach FeatureUtils.handlePackageChange, with added
     * telling them apart; other actions and null intents are ignored.
     */
    public BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                Log.d("appdev_netblocker", "MainActivity:BroadcastReceiver.onReceive: action=" + intent.getAction());
                String action = intent.getAction();
                boolean added;
                if (action.equals("android.intent.action.PACKAGE_REMOVED")) {
                    added = false;
                } else if (action.equals("android.intent.action.PACKAGE_ADDED")) {
                    added = true;
                } else {
                    return;
                }
                FeatureUtils.handlePackageChange(context, appsDatabase, preferences, notificationHelper, added, intent);
            }
        }
    };
    /**
     * Loader 1 is UpdateAppsLoader and loader 2 is SearchAppsLoader. Each is restarted with a
     * Bundle of flags, and updateUiBeforeLoading reads the same keys to prepare the screen before
     * the load starts.
     */
    public final LoaderManager.LoaderCallbacks<ArrayList<SelectionEntry>> appLoaderCallbacks = new LoaderManager.LoaderCallbacks<ArrayList<SelectionEntry>>() {
        @Override
        public Loader<ArrayList<SelectionEntry>> onCreateLoader(int id, Bundle args) {
            String searchQuery = null;
            boolean isShowProgressDialog = false;
            if (id == 1) {
                boolean isOnCreate;
                boolean isSilentUpdate;
                boolean needToNotifyAll;
                SummaryEntry appProfile;
                // Without args the load is silent and not a first load, matching the defaults in
                // updateUiBeforeLoading.
                if (args != null) {
                    isOnCreate = args.getBoolean("is_on_create");
                    isSilentUpdate = args.getBoolean("is_silent_update");
                    needToNotifyAll = args.getBoolean("need_to_notify_all");
                    isShowProgressDialog = args.getBoolean("is_show_progress_dialog");
                    appProfile = args.getParcelable("profile_need_apply");
                } else {
                    appProfile = null;
                    isOnCreate = false;
                    isSilentUpdate = true;
                    needToNotifyAll = false;
                }
                Log.d("appdev_netblocker",
                        "MainActivity:onCreateLoader: UpdateAppsTaskLoader:" + isOnCreate + "," + isSilentUpdate + "," + needToNotifyAll + "," + isShowProgressDialog);
                // The screen is prepared on the main thread before the loader begins.
                MainActivity.updateUiBeforeLoading(MainActivity.this, id, args);
                return new UpdateAppsLoader(context, handler, isOnCreate, isSilentUpdate, needToNotifyAll, isShowProgressDialog, appProfile);
            }
            if (id == 2) {
                boolean invisible = false;
                if (args != null) {
                    searchQuery = args.getString("search_query");
                    invisible = args.getBoolean("invisible");
                }
                Log.d("appdev_netblocker", "MainActivity:onCreateLoader: SearchAppsTaskLoader:" + searchQuery);
                MainActivity.updateUiBeforeLoading(MainActivity.this, id, args);
                return new SearchAppsLoader(context, searchQuery, invisible);
            }
            // Unknown ids get no loader.
            return null;
        }

        @Override
        public void onLoadFinished(Loader<ArrayList<SelectionEntry>> loader, ArrayList<SelectionEntry> items) {
            Log.d("appdev_netblocker",
                    "MainActivity:onLoadFinished:" + (loader == null ? null : Integer.valueOf(loader.getId())));
            if (loader != null) {
                // Loader 1 sends its list through handleMessage, so its return value is dropped
                // here and the loader destroyed.
                int id = loader.getId();
                if (id == 1) {
                    getLoaderManager().destroyLoader(1);
                } else if (id == 2) {
                    getLoaderManager().destroyLoader(2);
                    Log.d("appdev_netblocker", "MainActivity:onPostExecute: search=" + searchMode);
                    View hiddenView;
                    // Results that arrive after search mode ended only hide the recent-apps
                    // header.
                    if (!searchMode) {
                        hiddenView = recentAppsTextLayout;
                    } else {
                        SearchAppsLoader searchLoader = (SearchAppsLoader) loader;
                        String searchQuery = searchLoader.query;
                        boolean isSearchQueryEmpty = TextUtils.isEmpty(searchQuery);
                        // An empty query lists recent apps, so the header shows only when there
                        // are some.
                        if (isSearchQueryEmpty) {
                            if (items != null && items.size() > 0) {
                                recentAppsTextLayout.setVisibility(View.VISIBLE);
                            } else {
                                recentAppsTextLayout.setVisibility(View.GONE);
                            }
                        }
                        // Builds layout manager, divider and adapter if none is attached yet.
                        if (appsListView.getAdapter() == null) {
                            setupListView();
                        }
                        boolean invisible = searchLoader.invisible;
                        // An empty query loaded with the list hidden is handed to
                        // SearchResultRunnable, delayed 150 ms when the spinner had been running
                        // and 0 ms otherwise.
                        if (isSearchQueryEmpty && invisible) {
                            boolean refreshing = swipeRefreshLayout.mRefreshing;
                            swipeRefreshLayout.setRefreshing(false);
                            swipeRefreshLayout.postDelayed(new SearchResultRunnable(MainActivity.this, searchQuery, items),
                                    refreshing ? 150L : 0L);
                            return;
                        }
                        swipeRefreshLayout.setRefreshing(false);
                        AppListAdapter adapter = appListAdapter;
                        if (adapter != null) {
                            // keepPosition false makes updateList scroll to the top.
                            AppListAdapter.updateList(adapter, searchQuery, items, false, false);
                        }
                        appsListViewLayout.setVisibility(View.VISIBLE);
                        // In search mode the empty-state layout is the view hidden; outside it,
                        // the recent header is.
                        hiddenView = noItemsLayout;
                    }
                    hiddenView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<ArrayList<SelectionEntry>> loader) {
            Log.d("appdev_netblocker",
                    "MainActivity:onLoaderReset:" + (loader == null ? null : Integer.valueOf(loader.getId())));
        }
    };

    static {
        // Computed once at class load: 7 and 30 days in milliseconds.
        NO_FLAG = 0;
        TimeUnit unit = TimeUnit.DAYS;
        WEEK_MILLIS = unit.toMillis(7L);
        MONTH_MILLIS = unit.toMillis(30L);
    }

    /**
     * Hides the donate card and restarts its wait: open count 0 and last change time now, which
     * onCreate compares against the week or month limit.
     */
    public static void hideDonateTip(MainActivity activity) {
        activity.donateTipLayout.setVisibility(View.GONE);
        activity.preferences.setShowDonateTip(false);
        activity.preferences.setOpenAppCount(0);
        activity.preferences.setTipChangeLastTime(System.currentTimeMillis());
    }

    /**
     * False when there is no layout manager yet.
     */
    public static boolean isListReversed(MainActivity activity) {
        LinearLayoutManager manager = activity.layoutManager;
        return manager != null ? manager.mReverseLayout : false;
    }

    /*
     * update UI before loading
     */
    public static void updateUiBeforeLoading(MainActivity activity, int id, Bundle args) {
        // Loader 1: the list layout is shown and the empty state hidden; on a first load the list
        // is made INVISIBLE, so it keeps its space but shows no stale rows until data arrives.
        if (id == 1) {
            boolean isOnCreate;
            boolean isSilentUpdate;
            boolean isShowProgressDialog;
            if (args != null) {
                isOnCreate = args.getBoolean("is_on_create");
                isSilentUpdate = args.getBoolean("is_silent_update");
                isShowProgressDialog = args.getBoolean("is_show_progress_dialog");
            } else {
                isOnCreate = false;
                isShowProgressDialog = false;
                isSilentUpdate = true;
            }
            activity.appsListViewLayout.setVisibility(View.VISIBLE);
            activity.noItemsLayout.setVisibility(View.GONE);
            if (isOnCreate) {
                activity.appsListView.setVisibility(View.INVISIBLE);
            }
            // Controls are locked but swipe-to-refresh stays enabled, since disableUiOnly is true.
            activity.setUiEnabled(false, true, false);
            // A progress dialog replaces the spinner; a silent update shows neither.
            if (isShowProgressDialog) {
                activity.swipeRefreshLayout.setRefreshing(false);
                activity.progressHelper.show(R.string.loading_apps, false);
            } else if (!isSilentUpdate) {
                activity.swipeRefreshLayout.setRefreshing(true);
            }
        } else if (id == 2) {
            // Loader 2: an empty query lists recent apps top down, with a spinner only for a
            // hidden load of more than 5 recent apps; a real query turns on reverse layout, so
            // position 0 sits at the bottom.
            String searchQuery = null;
            boolean invisible;
            if (args != null) {
                searchQuery = args.getString("search_query");
                invisible = args.getBoolean("invisible");
            } else {
                invisible = false;
            }
            activity.appsListViewLayout.setVisibility(View.VISIBLE);
            activity.noItemsLayout.setVisibility(View.GONE);
            if (TextUtils.isEmpty(searchQuery)) {
                if (invisible && activity.appsDatabase.getRecentAppCount() > 5) {
                    activity.swipeRefreshLayout.setRefreshing(true);
                }
                activity.setListReversed(false);
                activity.recentAppsTextLayout.setVisibility(View.VISIBLE);
            } else {
                activity.setListReversed(true);
                activity.recentAppsTextLayout.setVisibility(View.GONE);
            }
        }
    }

    /*
     * Puts the apps under their groups. With onlyMatchedGroups, only groups that contain at least one app are added.
     */
    public static ArrayList<SelectionEntry> buildGroupedList(ArrayList<SelectionEntry> apps, ArrayList<AlbumFolder> groups, boolean onlyMatchedGroups) {
        // Example with onlyMatchedGroups false: groups A and B, one app in B with B expanded gives
        // [A, B, app]; an app whose groupId matches no group is left out. With no apps the result
        // is empty, even when groups exist.
        ArrayList<SelectionEntry> result = new ArrayList<>();
        if (apps.size() != 0) {
            if (!onlyMatchedGroups) {
                for (AlbumFolder group : groups) {
                    result.add(new SelectionEntry(group, group.expanded));
                }
            }
            // Each app is matched against the group rows built so far, by folderId against
            // groupId.
            for (int i = 0; i < apps.size(); i++) {
                MediaItem app = apps.get(i).item;
                boolean added = false;
                for (int j = 0; j < result.size(); j++) {
                    SelectionEntry groupItem = result.get(j);
                    if (!groupItem.isFolder() || groupItem.folder.folderId != app.groupId) {
                        continue;
                    }
                    // The app joins the group's item list even when the group is collapsed; only
                    // an expanded group also gets a row for it.
                    groupItem.getItems().add(app);
                    if (groupItem.expanded) {
                        // After the add, getItems().size() is the group's app count n, so the
                        // row goes to j + n, right below the apps already listed. Example: a group
                        // at 2 with one app at 3 puts its second app at 4.
                        result.add(groupItem.getItems().size() + j, new SelectionEntry(app, groupItem.folder));
                    }
                    added = true;
                    break;
                }
                // In matched-only mode the first app of a group creates that group's row,
                // expanded, followed by the app's row at the end of the list; the group's items
                // become a SingleItemList holding the app, and later apps of that group are found
                // by the loop above.
                if (onlyMatchedGroups && !added) {
                    for (AlbumFolder group : groups) {
                        if (group.folderId == app.groupId) {
                            group.items = new SingleItemList(app);
                            result.add(new SelectionEntry(group, true));
                            result.add(new SelectionEntry(app, group));
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Leaves group selection mode if it is active and reports whether it did, so onBackPressed can
     * stop there.
     */
    public final boolean closeGroupMenu() {
        AppListAdapter adapter = appListAdapter;
        if (adapter != null && adapter.selectedGroup != null) {
            AppListAdapter.setSelectedGroup(adapter, null);
            return true;
        }
        return false;
    }

    /**
     * Ends a list load: dismisses the dialog if one was shown, unlocks controls with swipe kept
     * on, and stops the spinner in a posted step.
     */
    public final void onPostUpdate(boolean isShowProgressDialog) {
        if (isShowProgressDialog) {
            progressHelper.dismiss();
        }
        setUiEnabled(true, true, false);
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        Log.d("appdev_netblocker", "MainActivity:onPostUpdate: " + isShowProgressDialog);
    }

    /**
     * -1 means use the stored status. Only status 1 restarts the VPN, so changed purchase or
     * feature flags take effect; on failure the status is reset to 2 and the notification rebuilt.
     * Exceptions are logged, not thrown.
     */
    public final void updateVpnIfNeeded(int status) {
        try {
            if ((status == -1 ? preferences.getVpnStatus() : status) == 1) {
                Log.d("appdev_netblocker", "MainActivity:purchase updated > reconnect vpn");
                if (!XVpnService.startVpn(context, false, false, true, false)) {
                    Toast.makeText(context, context.getResources().getString(R.string.failed_to_establish_vpn), Toast.LENGTH_SHORT).show();
                    resetVpnStatus();
                    notificationHelper.cancel();
                    notificationHelper.showNotification(getApplicationContext(), appsDatabase, preferences, null, -1L);
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError("MainActivity:", "purchase updated > reconnect vpn failed: ", e, "appdev_netblocker");
        }
    }

    /**
     * Locks controls, then asks XVpnService.prepareVpn. An Integer is a code: 1 goes straight to
     * onActivityResult as a RESULT_OK for request 100 carrying switchDelay, 3 and 4 are logged and
     * end in resetVpnStatus, any other code returns. An Intent means permission must be asked for,
     * through a dialog first.
     */
    public final void reconnectVpn(boolean switchDelay) {
        // Remembered for the vpn_status observer, which reloads the banner after the status
        // changes.
        this.reconnecting = switchDelay;
        setUiEnabled(false, false, false);
        Object result = XVpnService.prepareVpn(context);
        if (result instanceof Integer) {
            int code = (Integer) result;
            String msg;
            if (code == 3) {
                msg = "MainActivity:reconnectVpn: unavailable in always-on mode";
            } else {
                if (code != 4) {
                    if (code == 1) {
                        Log.d("appdev_netblocker", "MainActivity:reconnectVpn: already got user permission");
                        Intent data = new Intent();
                        data.putExtra("switch_delay", switchDelay);
                        onActivityResult(100, RESULT_OK, data);
                    }
                    return;
                }
                msg = "MainActivity:reconnectVpn: failed with exception";
            }
            Log.e("appdev_netblocker", msg);
            resetVpnStatus();
        } else if (result instanceof Intent) {
            Log.d("appdev_netblocker", "MainActivity:reconnectVpn: request user permission: " + result);
            Intent intent = (Intent) result;
            // At most one permission dialog is on screen; OK hands the intent to
            // IntentLaunchClickListener, while Cancel and dismissal go to their own listeners.
            if (vpnPermissionDialog == null || !vpnPermissionDialog.isShowing()) {
                vpnPermissionDialog = new AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.vpn_connection_request))
                        .setCancelable(false)
                        .setMessage(context.getString(R.string.request_vpn_permission_dialog_message))
                        .setOnCancelListener(new ResultOnCancelListener(this))
                        .setPositiveButton(context.getResources().getString(R.string.ok), new IntentLaunchClickListener(this, intent))
                        .setNegativeButton(context.getResources().getString(R.string.cancel), new NegativeClickListener(this)).create();
                vpnPermissionDialog.show();
            }
        }
    }

    /**
     * Restarts loader 2 with the query. The spinner state is read before it is turned off, so the
     * restart waits 150 ms when a spinner had been shown.
     */
    public final void searchAppList(final String newText, final boolean invisible) {
        Log.d("appdev_netblocker", "MainActivity:searchAppList:" + newText + ",invisible=" + invisible);
        boolean refreshing = swipeRefreshLayout.mRefreshing;
        // Drops any search still running, so an older query cannot finish after this one.
        getLoaderManager().destroyLoader(2);
        swipeRefreshLayout.setRefreshing(false);
        // invisible hides the list until results land; the empty-state layout is hidden too.
        if (invisible) {
            appsListView.setVisibility(View.INVISIBLE);
            noItemsLayout.setVisibility(View.GONE);
        }
        // An empty query lists recent apps; with none there is nothing to load, so the header is
        // hidden and no loader starts.
        if (TextUtils.isEmpty(newText) && appsDatabase.getRecentAppCount() < 1) {
            Log.d("appdev_netblocker", "MainActivity:searchAppList:no recent apps");
            swipeRefreshLayout.setRefreshing(false);
            recentAppsTextLayout.setVisibility(View.GONE);
            return;
        }
        swipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putString("search_query", newText);
                bundle.putBoolean("invisible", invisible);
                getLoaderManager().restartLoader(2, bundle, appLoaderCallbacks);
            }
        }, refreshing ? 150L : 0L);
    }

    /**
     * Maps the four show menu ids to stored options 0, 4, 3 and 1; other ids leave the option as
     * it was but still refresh the menu and reload the list.
     */
    public final void selectShowOption(int menuId) {
        Log.d("appdev_netblocker", "MainActivity:selectShowOption: id=" + menuId);
        switch (menuId) {
            case R.id.menu_show_all_apps:
                preferences.setShowOption(0);
                break;
            case R.id.menu_show_only_launchable_apps:
                preferences.setShowOption(4);
                break;
            case R.id.menu_show_only_system_apps:
                preferences.setShowOption(3);
                break;
            case R.id.menu_show_recent_apps:
                preferences.setShowOption(1);
                break;
            default:
                break;
        }
        updateMenuState();
        updateAppList(true, false, false);
    }

    public final void setListReversed(boolean reversed) {
        LinearLayoutManager manager = layoutManager;
        if (manager != null) {
            manager.setReverseLayout(reversed);
        }
    }

    /**
     * Builds a fresh layout manager, divider and adapter each call. With predictive animations and
     * the item animator off, changes signalled through notifyChanged redraw rows without
     * animation.
     */
    public final void setupListView() {
        layoutManager = new LinearLayoutManager(context) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        appsListView.setLayoutManager(layoutManager);
        appsListView.setItemAnimator(null);
        DividerItemDecoration divider = new DividerItemDecoration(context, LinearLayout.VERTICAL);
        Drawable drawable = context.getResources().getDrawable(R.drawable.list_divider, getTheme());
        // The divider needs a drawable, so a missing one fails here.
        if (drawable == null) {
            throw new IllegalArgumentException("Drawable cannot be null.");
        }
        divider.mDivider = drawable;
        appsListView.addItemDecoration(divider);
        // Replaces any adapter that was attached before.
        appListAdapter = new AppListAdapter();
        appsListView.setAdapter(appListAdapter);
    }

    /**
     * enabled toggles the menu buttons and shows the overlay when false. disableUiOnly keeps
     * swipe-to-refresh on regardless; keepListViewColor dims the list to 0.8 alpha while locked,
     * otherwise the list stays at full alpha.
     */
    public final void setUiEnabled(boolean enabled, boolean disableUiOnly, boolean keepListViewColor) {
        DialogFactory.setViewEnabled(vpnSwitchLayout, enabled);
        DialogFactory.setViewEnabled(menuDonateLayout, enabled);
        DialogFactory.setViewEnabled(menuSearchLayout, enabled);
        DialogFactory.setViewEnabled(menuOptionLayout, enabled);
        DialogFactory.setViewEnabled(groupMenuMoreLayout, enabled);
        groupMenuCloseButton.setEnabled(enabled);
        if (!disableUiOnly) {
            swipeRefreshLayout.setEnabled(enabled);
        } else {
            swipeRefreshLayout.setEnabled(true);
        }
        overlayView.setVisibility(enabled ? View.GONE : View.VISIBLE);
        appsListView.setEnabled(enabled);
        if (keepListViewColor) {
            appsListView.setAlpha(!enabled ? 0.8F : 1.0F);
        } else {
            appsListView.setAlpha(1.0F);
        }
    }

    /**
     * True when the always-on tip should be visible: status 1, a platform that can report
     * always-on VPN with it off, show_always_on_tip stored as "true", and not_show_always_on_tip
     * not "true". A missing first flag counts as false. True is returned even while the card
     * layout is still null.
     */
    public final boolean showAlwaysOnTipIfNeeded(int status) {
        if (status == 1 && FeatureUtils.canDetectAlwaysOnVpn() && !FeatureUtils.isAlwaysOnVpnEnabled(context)) {
            String s = preferences.getString("show_always_on_tip");
            if (!TextUtils.isEmpty(s) && Boolean.parseBoolean(s)) {
                String notShow = preferences.getString("not_show_always_on_tip");
                if (!(!TextUtils.isEmpty(notShow) && Boolean.parseBoolean(notShow))) {
                    if (alwaysOnTipLayout != null) {
                        alwaysOnTipCheckBox.setChecked(false);
                        alwaysOnTipLayout.setVisibility(View.VISIBLE);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shows the dialog when status is 1, no battery dialog is on screen,
     * app_monitor_show_settings_guide_dialog is "true", the app monitor is off and no copy is
     * showing. Settings clears the flag and opens settings; Not now only dismisses, so the dialog
     * can return on the next check.
     */
    public final void showAppMonitorGuideIfNeeded(int status) {
        if (status == 1) {
            if (batteryOptimizationDialog == null || !batteryOptimizationDialog.isShowing()) {
                String s = preferences.getString("app_monitor_show_settings_guide_dialog");
                if (!TextUtils.isEmpty(s) && Boolean.parseBoolean(s) && !preferences.isAppMonitor()) {
                    if (appMonitorDialog == null || !appMonitorDialog.isShowing()) {
                        DialogInterface.OnClickListener settingClick = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                preferences.setAppMonitorShowSettingsGuideDialog(false);
                                startSettingsActivity(-1, null, null);
                            }
                        };
                        appMonitorDialog = new AlertDialog.Builder(context).setTitle(R.string.app_monitor)
                                .setMessage(R.string.app_monitor_setting_guide_dialog_message)
                                .setCancelable(false)
                                .setPositiveButton(R.string.settings, new DelegatingClickListener(settingClick))
                                .setNegativeButton(R.string.not_now, new DismissClickListener()).show();
                    }
                }
            }
        }
    }

    /**
     * null for showGuide or showTrial means read the stored flag, and a missing show_guide_tip
     * counts as true. With onlyIfVisible the card is refreshed only if already visible. The card
     * is made visible when either part is on, never hidden here, and the return value tells
     * whether the guide text is on.
     */
    public final boolean showGuideTip(Boolean showGuide, Boolean showTrial, boolean onlyIfVisible) {
        if (guideTipDescriptionView != null) {
            View layout = guideTipLayout;
            if (layout != null) {
                if (onlyIfVisible && layout.getVisibility() != View.VISIBLE) {
                    return false;
                }
                if (showGuide == null) {
                    String s = preferences.getString("show_guide_tip");
                    showGuide = TextUtils.isEmpty(s) || Boolean.parseBoolean(s);
                }
                if (showTrial == null) {
                    showTrial = preferences.isShowTrialTip();
                }
                if (showGuide) {
                    try {
                        StringBuilder builder = new StringBuilder();
                        boolean hasInternetIcon;
                        // Only how-to text 1 carries the internet icon placeholder.
                        if (!preferences.isBlockPerNetworkType()) {
                            builder.append(context.getResources().getString(R.string.guide_description_how_to_use_1));
                            hasInternetIcon = true;
                        } else {
                            builder.append(context.getResources().getString(R.string.guide_description_how_to_use_2));
                            hasInternetIcon = false;
                        }
                        if (!TextUtils.isEmpty(builder)) {
                            builder.append("\n");
                        }
                        builder.append(context.getResources().getString(R.string.guide_description_how_to_use_3));
                        // Comma-joined names of every feature not yet purchased, in a fixed order;
                        // empty when all are owned, which drops the sentence and its menu icon.
                        StringBuilder paidFeatures = new StringBuilder();
                        if (!preferences.isPurchasedBlockPerNetworkType()) {
                            paidFeatures.append(context.getResources().getString(R.string.block_per_network_type));
                        }
                        if (!preferences.isPurchasedBlockScheduler()) {
                            if (!TextUtils.isEmpty(paidFeatures)) {
                                paidFeatures.append(", ");
                            }
                            paidFeatures.append(context.getResources().getString(R.string.block_scheduler));
                        }
                        if (!preferences.isPurchasedCreateGroup()) {
                            if (!TextUtils.isEmpty(paidFeatures)) {
                                paidFeatures.append(", ");
                            }
                            paidFeatures.append(context.getResources().getString(R.string.create_app_group));
                        }
                        if (!preferences.isPurchasedProfiles()) {
                            if (!TextUtils.isEmpty(paidFeatures)) {
                                paidFeatures.append(", ");
                            }
                            paidFeatures.append(context.getResources().getString(R.string.profiles));
                        }
                        if (!preferences.isPurchasedProfilesWidget()) {
                            if (!TextUtils.isEmpty(paidFeatures)) {
                                paidFeatures.append(", ");
                            }
                            paidFeatures.append(context.getResources().getString(R.string.profiles_widget));
                        }
                        if (!preferences.isPurchasedQuickSettings()) {
                            if (!TextUtils.isEmpty(paidFeatures)) {
                                paidFeatures.append(", ");
                            }
                            paidFeatures.append(context.getResources().getString(R.string.quick_toggle_tile));
                        }
                        if (!preferences.isPurchasedAutoBlockNewApps()) {
                            if (!TextUtils.isEmpty(paidFeatures)) {
                                paidFeatures.append(", ");
                            }
                            paidFeatures.append(context.getResources().getString(R.string.auto_block_new_apps));
                        }
                        if (!preferences.isPurchasedViewBlockedDataUsage()) {
                            if (!TextUtils.isEmpty(paidFeatures)) {
                                paidFeatures.append(", ");
                            }
                            paidFeatures.append(context.getResources().getString(R.string.view_blocked_data_usage));
                        }
                        boolean hasMenuIcon;
                        if (!TextUtils.isEmpty(paidFeatures)) {
                            if (!TextUtils.isEmpty(builder)) {
                                builder.append("\n\n");
                            }
                            builder.append(String.format(context.getResources().getString(R.string.guide_description_paid_feature),
                                    paidFeatures));
                            hasMenuIcon = true;
                        } else {
                            hasMenuIcon = false;
                        }
                        if (!TextUtils.isEmpty(builder)) {
                            builder.append("\n\n");
                        }
                        builder.append(context.getResources().getString(R.string.guide_description_app_groups));
                        if (showTrial) {
                            if (!TextUtils.isEmpty(builder)) {
                                builder.append("\n\n");
                            }
                            builder.append(context.getResources().getString(R.string.guide_description_free_trial));
                        }
                        if (!TextUtils.isEmpty(builder)) {
                            // icons replace the "//" placeholders of the guide text
                            String[] parts = builder.toString().split("//");
                            SpannableStringBuilder text = new SpannableStringBuilder(builder);
                            if (hasInternetIcon) {
                                ImageSpan span = new ImageSpan(context, R.drawable.ic_internet_on, ImageSpan.ALIGN_BOTTOM);
                                // The first "//" starts at parts[0].length(). Example: "ab//cd//e"
                                // splits into ab, cd and e, so the internet icon covers 2 to 4,
                                // and the menu icon starts at 2 + 2 + 2 = 6 and covers 6 to 8.
                                int length = parts[0].length();
                                text.setSpan(span, length, length + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                if (hasMenuIcon) {
                                    ImageSpan menuSpan = new ImageSpan(context, R.drawable.ic_menu_mtrl, ImageSpan.ALIGN_BOTTOM);
                                    int start = parts[0].length() + 2 + parts[1].length();
                                    text.setSpan(menuSpan, start, start + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            } else if (hasMenuIcon) {
                                // Without the internet icon, the first placeholder belongs to the
                                // menu icon.
                                ImageSpan span = new ImageSpan(context, R.drawable.ic_menu_mtrl, ImageSpan.ALIGN_BOTTOM);
                                int length = parts[0].length();
                                text.setSpan(span, length, length + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            guideTipDescriptionView.setText(text);
                        } else {
                            showGuide = Boolean.FALSE;
                        }
                    } catch (Exception e) {
                    }
                }
                // An exception while building leaves the earlier text in the view, and the card
                // can still be made visible.
                if (showGuide || showTrial) {
                    guideTipLayout.setVisibility(View.VISIBLE);
                }
                return showGuide;
            }
        }
        return false;
    }

    /**
     * Applies when status is 1, battery optimization is supported and the app is not exempt. If
     * show_ignore_battery_optimization_dialog is "true", the dialog shows once and that flag is
     * stored as false; otherwise the tip card shows unless its do-not-show box was stored. True
     * means one of them applies.
     */
    public final boolean showBatteryOptimizationIfNeeded(int status) {
        if (status == 1 && FeatureUtils.isBatteryOptimizationSupported() && !FeatureUtils.isIgnoringBatteryOptimizations(context)) {
            String s = preferences.getString("show_ignore_battery_optimization_dialog");
            if (!TextUtils.isEmpty(s) && Boolean.parseBoolean(s)) {
                if (batteryOptimizationDialog == null || !batteryOptimizationDialog.isShowing()) {
                    batteryOptimizationDialog = DialogFactory.showBatteryOptimizationDialog(context);
                }
                preferences.putString("show_ignore_battery_optimization_dialog", Boolean.toString(false));
                return true;
            }
            String showTip = preferences.getString("show_ignore_battery_optimization_tip");
            if (!TextUtils.isEmpty(showTip) && Boolean.parseBoolean(showTip)) {
                String notShow = preferences.getString("not_show_ignore_battery_optimization_tip");
                if (!(!TextUtils.isEmpty(notShow) && Boolean.parseBoolean(notShow))) {
                    if (batteryTipLayout != null) {
                        batteryTipCheckBox.setChecked(false);
                        batteryTipLayout.setVisibility(View.VISIBLE);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens settings, reusing a running instance through SINGLE_TOP and REORDER_TO_FRONT; callerId
     * and the feature extras travel along, and the result returns to onActivityResult with code
     * 101.
     */
    public final void startSettingsActivity(int callerId, String featureSku, String featureName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(context, SettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("caller_id", callerId);
        intent.putExtra("feature_sku", featureSku);
        intent.putExtra("feature_name", featureName);
        startActivityForResult(intent, 101);
    }

    /**
     * A new dialog is built only if none is showing; the button style is applied after show(),
     * once AlertDialog has created its buttons.
     */
    public final void showAlwaysOnDialog(boolean fromTip) {
        if (alwaysOnDialog == null || !alwaysOnDialog.isShowing()) {
            alwaysOnDialog = DialogFactory.createAlwaysOnDialog(this, fromTip);
            alwaysOnDialog.show();
            DialogFactory.applyButtonStyle(alwaysOnDialog);
        }
    }

    /**
     * Ends the billing connection and drops the helper; called on pause and before onResume builds
     * a new one, so at most one connection is open. Failures are logged.
     */
    public final void stopBillingHelper() {
        try {
            if (billingHelper != null) {
                billingHelper.endConnection();
                billingHelper = null;
            }
        } catch (Exception e) {
            ErrorLogger.logError("MainActivity:", "stopBillingHelper: ", e, "appdev_netblocker");
        }
    }

    /*
     * Start or stop VPN
     */
    public final void toggleVpn() {
        // Status 2: the switch flips at once, turningOn stops onResume from flipping it back, and
        // reconnectVpn(true) marks reconnecting and, with permission already granted, delays the
        // start by 250 ms.
        if (preferences.getVpnStatus() == 2) {
            masterSwitch.toggle();
            turningOn = true;
            reconnectVpn(true);
        } else if (FeatureUtils.canDetectAlwaysOnVpn() && FeatureUtils.isAlwaysOnVpnEnabled(context)) {
            // show always-on guide dialog
            showAlwaysOnDialog(false);
        } else {
            // Any other status, with always-on VPN not active: flip the switch, lock controls, and
            // after 250 ms mark reconnecting and ask the service to stop; the vpn_status observer
            // unlocks the controls when the status changes.
            masterSwitch.toggle();
            setUiEnabled(false, false, false);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reconnecting = true;
                    XVpnService.sendStopVpn(context, "", false);
                }
            }, 250L);
        }
    }

    /**
     * Short form with no forced progress dialog and no profile.
     */
    public final void updateAppList(boolean isOnCreate, boolean isSilentUpdate, boolean needToNotifyAll) {
        updateAppList(isOnCreate, isSilentUpdate, needToNotifyAll, false, null);
    }

    public final void updateAppList(boolean isOnCreate, boolean isSilentUpdate, boolean needToNotifyAll, boolean isShowProgressDialog, SummaryEntry newProfile) {
        Log.d("appdev_netblocker", "MainActivity:updateAppList:" + isOnCreate + ", " + isSilentUpdate + ", " + needToNotifyAll);
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_on_create", isOnCreate);
        bundle.putBoolean("is_silent_update", isSilentUpdate);
        bundle.putBoolean("need_to_notify_all", needToNotifyAll);
        // A pending full reload always shows the progress dialog, since the loader then rebuilds
        // the app table.
        bundle.putBoolean("is_show_progress_dialog", isShowProgressDialog || preferences.needsReloadAppList());
        bundle.putParcelable("profile_need_apply", newProfile);
        // Restarting cancels any load 1 still running and starts one with these flags.
        getLoaderManager().restartLoader(1, bundle, appLoaderCallbacks);
    }

    /**
     * Syncs popup items and the list header with stored settings. The active sort is disabled so
     * only the other can be picked: a stored "uid" enables Sort by name only, a missing value
     * counts as "name", and any other value leaves both disabled.
     */
    public final void updateMenuState() {
        String sortColumn = preferences.getString("sort_by_column");
        if (TextUtils.isEmpty(sortColumn)) {
            sortColumn = "name";
        }
        if (sortByUidItem != null) {
            sortByUidItem.setEnabled(false);
        }
        if (sortByNameItem != null) {
            sortByNameItem.setEnabled(false);
        }
        if ("uid".equals(sortColumn)) {
            if (sortByNameItem != null) {
                sortByNameItem.setEnabled(true);
            }
        } else if ("name".equals(sortColumn)) {
            if (sortByUidItem != null) {
                sortByUidItem.setEnabled(true);
            }
        }
        // The show-on-top item names the other ordering: 0 offers unblocked apps on top, 1 offers
        // blocked apps on top.
        int showOnTop = preferences.getShowOnTop();
        if (showOnTop == 0) {
            if (showOnTopItem != null) {
                showOnTopItem.setTitle(context.getResources().getString(R.string.show_unblocked_apps_on_top));
            }
        } else if (showOnTop == 1) {
            if (showOnTopItem != null) {
                showOnTopItem.setTitle(context.getResources().getString(R.string.show_blocked_apps_on_top));
            }
        }
        this.listFilter = preferences.getShowOption();
        if (showAllAppsItem != null) {
            showAllAppsItem.setEnabled(true);
        }
        if (showRecentAppsItem != null) {
            showRecentAppsItem.setEnabled(true);
        }
        if (showSystemAppsItem != null) {
            showSystemAppsItem.setEnabled(true);
        }
        if (showLaunchableAppsItem != null) {
            showLaunchableAppsItem.setEnabled(true);
        }
        // Every show item is enabled first and the active one disabled, with its header text set;
        // option 2 or any other value leaves all enabled and the header unchanged.
        int filter = this.listFilter;
        if (filter == 0) {
            appsListHeaderView.setText(R.string.all_apps);
            if (showAllAppsItem != null) {
                showAllAppsItem.setEnabled(false);
            }
        } else if (filter == 1) {
            appsListHeaderView.setText(R.string.recent_apps);
            if (showRecentAppsItem != null) {
                showRecentAppsItem.setEnabled(false);
            }
        } else if (filter == 3) {
            appsListHeaderView.setText(R.string.system_apps);
            if (showSystemAppsItem != null) {
                showSystemAppsItem.setEnabled(false);
            }
        } else if (filter == 4) {
            appsListHeaderView.setText(R.string.launchable_apps);
            if (showLaunchableAppsItem != null) {
                showLaunchableAppsItem.setEnabled(false);
            }
        }
        // createGroupItem comes from the same popup as showAppGroupsItem, so it is set whenever
        // this check passes.
        if (showAppGroupsItem != null) {
            if (preferences.isShowAppGroups()) {
                showAppGroupsItem.setTitle(R.string.hide_app_groups);
                createGroupItem.setVisible(true);
            } else {
                showAppGroupsItem.setTitle(R.string.show_app_groups);
                createGroupItem.setVisible(false);
            }
        }
    }

    /**
     * Unlocks controls and clears turningOn. If the status is already 2 the switch is redrawn
     * here; otherwise 2 is written to the store.
     */
    public final void resetVpnStatus() {
        setUiEnabled(true, false, false);
        turningOn = false;
        int status = preferences.getVpnStatus();
        if (status == 2) {
            updateUi(status);
        } else {
            preferences.setVpnStatus(2);
        }
    }

    /**
     * Checked for status 1, 3 or 4 and unchecked for anything else; -1 reads the stored status.
     * Nothing happens before the switch exists.
     */
    public final void updateUi(int status) {
        if (masterSwitch != null) {
            if (status == -1) {
                status = preferences.getVpnStatus();
            }
            masterSwitch.setChecked(status == 1 || status == 3 || status == 4);
        }
    }

    /**
     * Handles the what=1 message from UpdateAppsLoader; other messages are ignored, and false is
     * returned in every case.
     */
    @Override
    public boolean handleMessage(Message message) {
        if (message.what == 1) {
            Log.d("appdev_netblocker", "MainActivity:handleMessage: update list");
            // Loader 1 has done its work once this message arrives.
            getLoaderManager().destroyLoader(1);
            Bundle data = message.getData();
            ArrayList<SelectionEntry> itemList = data.getParcelableArrayList("item_list");
            boolean isOnCreate = data.getBoolean("is_on_create");
            boolean isSilentUpdate = data.getBoolean("is_silent_update");
            boolean needToNotifyAll = data.getBoolean("need_to_notify_all");
            boolean isShowProgressDialog = data.getBoolean("is_show_progress_dialog");
            SummaryEntry profileNeedApply = data.getParcelable("profile_need_apply");
            // Every flag is read out before the bundle is cleared.
            data.clear();
            Log.d("appdev_netblocker",
                    "MainActivity:onProgressUpdate: list=" + (itemList == null ? "null" : String.valueOf(itemList.size())));
            // The adapter is created bare if none is attached, without the layout manager work of
            // setupListView.
            if (appsListView.getAdapter() == null) {
                appListAdapter = new AppListAdapter();
                appsListView.setAdapter(appListAdapter);
            }
            // In search mode the loaded list is not shown; the current query is searched again
            // with the list visible.
            if (searchMode) {
                searchAppList(searchView.getQuery().toString(), false);
                onPostUpdate(isShowProgressDialog);
            } else {
                // A first load with items uses UpdateListRecursiveRunnable and drops the progress
                // dialog at once; other loads use UpdateListRunnable. Both start 150 ms after the
                // spinner is stopped.
                if (isOnCreate && itemList != null && itemList.size() > 0) {
                    Log.d("appdev_netblocker", "MainActivity:onProgressUpdate: update using recursion");
                    progressHelper.dismiss();
                    swipeRefreshLayout.setRefreshing(false);
                    swipeRefreshLayout.postDelayed(new UpdateListRecursiveRunnable(this, itemList, isSilentUpdate, isShowProgressDialog), 150L);
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                    swipeRefreshLayout.postDelayed(new UpdateListRunnable(this, itemList, isSilentUpdate, needToNotifyAll, isShowProgressDialog), 150L);
                }
                appsListViewLayout.setVisibility(View.VISIBLE);
                noItemsLayout.setVisibility(View.GONE);
                // An empty result under option 1, recent apps, swaps the list for the
                // no-recent-apps panel.
                if ((itemList == null || itemList.size() < 1) && preferences.getShowOption() == 1) {
                    Log.d("appdev_netblocker", "MainActivity:onProgressUpdate: no recent apps");
                    appsListViewLayout.setVisibility(View.GONE);
                    noItemsLayout.setVisibility(View.VISIBLE);
                    noItemTextView.setText(context.getResources().getString(R.string.no_recent_apps));
                }
            }
            // After a profile was applied, the VPN reconnects when the status is 1 or 4, so the
            // new rules reach it.
            if (profileNeedApply != null) {
                int status = preferences.getVpnStatus();
                if (status == 1 || status == 4) {
                    Log.d("appdev_netblocker", "MainActivity:onProgressUpdate: reconnecting vpn");
                    reconnectVpn(false);
                }
            }
        }
        return false;
    }

    /**
     * Request 100 is VPN permission, also reached directly from reconnectVpn; request 101 is the
     * settings screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            // RESULT_OK starts the VPN after the delay asked for; any other result shows a toast,
            // the long always-on hint when cancelled on a platform that supports always-on but
            // cannot detect it, and resets the status.
            if (resultCode == RESULT_OK) {
                // data can be null, which means no delay.
                boolean delay = data != null && data.getBooleanExtra("switch_delay", false);
                Log.d("appdev_netblocker", "MainActivity:onActivityResult: sendStartVpn: delay=" + delay);
                // 250 ms with switch_delay set, 0 ms otherwise.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.d("appdev_netblocker", "MainActivity:onActivityResult: sendStartVpn");
                            turningOn = false;
                            // turningOn clears before the attempt and the reload flag is passed
                            // along; a false result gets the same reset and notification rebuild
                            // as updateVpnIfNeeded.
                            if (!XVpnService.startVpn(context, true, preferences.needsReloadAppList(), false, false)) {
                                Log.d("appdev_netblocker", "MainActivity:onActivityResult: sendStartVpn failed");
                                Toast.makeText(context, context.getResources().getString(R.string.failed_to_establish_vpn), Toast.LENGTH_SHORT).show();
                                resetVpnStatus();
                                notificationHelper.cancel();
                                notificationHelper.showNotification(getApplicationContext(), appsDatabase, preferences, null, -1L);
                            }
                        } catch (Exception e) {
                            BuilderErrorLogger.appendAndLogError(new StringBuilder(), "MainActivity:", "onActivityResult: sendStartVpn: ", e,
                                    "appdev_netblocker");
                        }
                    }
                }, delay ? 250L : 0L);
            } else {
                (resultCode == RESULT_CANCELED && FeatureUtils.isAlwaysOnSupported() && !FeatureUtils.canDetectAlwaysOnVpn()
                        ? Toast.makeText(context, R.string.can_not_prepare_vpn_ask_to_check_always_on, Toast.LENGTH_LONG)
                        : Toast.makeText(context, R.string.can_not_prepare_vpn, Toast.LENGTH_SHORT)).show();
                resetVpnStatus();
            }
        } else if (requestCode == 101 && data != null) {
            // data_changed is only used when the result parcel cannot be read.
            boolean settingsChanged = data.getBooleanExtra("data_changed", false);
            Log.i("appdev_netblocker", "MainActivity:onActivityResult: settings changed=" + settingsChanged);
            try {
                Parcelable parcelable = data.getParcelableExtra("result_data");
                // A SummaryEntry result reloads with a progress dialog, an AlbumFolder result
                // reloads plainly, and anything else leaves the list alone.
                if (parcelable instanceof SummaryEntry) {
                    updateAppList(false, false, false, true, null);
                } else if (parcelable instanceof AlbumFolder) {
                    updateAppList(false, false, false);
                }
            } catch (BadParcelableException e) {
                Log.e("appdev_netblocker", "MainActivity:onActivityResult: failed to get result data: " + e);
                if (settingsChanged) {
                    updateAppList(false, false, false, true, null);
                }
            }
        }
    }

    /**
     * Back first leaves group selection, then closes the search view, and only then falls back to
     * default handling.
     */
    @Override
    public void onBackPressed() {
        Log.d("appdev_netblocker", "MainActivity:onBackPressed");
        if (closeGroupMenu()) {
            return;
        }
        if (!searchView.isIconified()) {
            // SearchView's close action clears a non-empty query before it collapses, so two calls
            // collapse it even when text was typed.
            searchView.setIconified(true);
            searchView.setIconified(true);
        } else {
            mOnBackPressedDispatcher.onBackPressed();
            // On API levels above R the activity is also finished explicitly.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                finish();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reloads the interstitial only when the orientation changed and one was already loaded.
        if (interstitialAdManager != null && interstitialAdManager.orientation != newConfig.orientation) {
            Log.d("appdev_netblocker", "MainActivity:onConfigurationChanged");
            if (interstitialAdManager.loaded) {
                interstitialAdManager.load(this, "ca-app-pub-0000000000000000/0000000000", preferences.isShowAds(), preferences.isDonated());
            }
        }
    }

    /**
     * Builds managers, tip cards, listeners and ads, then starts the first list load and registers
     * the observers and the package receiver that onDestroy releases.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("appdev_netblocker", "MainActivity:onCreate");
        preferences = new PreferenceStore(this);
        // The theme has to be set before setContentView inflates the layout.
        setTheme(preferences.isLightMode() ? R.style.AppThemeLight : R.style.AppThemeDark);
        setContentView(R.layout.activity_main);
        context = this;
        progressHelper = new ProgressHelper(this);
        handler = new Handler(this);
        appsDatabase = new AppListManager(context);
        groupsDatabase = new GroupsDatabase(context);
        notificationHelper = new NotificationHelper(context);
        profileManager = new ProfileManager(context);
        blockScheduler = new BlockSchedulerManager(context);
        groupManager = new GroupManager(context, appsDatabase, groupsDatabase);

        // Donate card: shown when show_donate_tip is missing or not "false". When it is "false",
        // each launch either waits, counting the open, or ends the wait by storing the tip as
        // shown and resetting the counters.
        boolean showDonateCard;
        String s = preferences.getString("show_donate_tip");
        if (!TextUtils.isEmpty(s) && !Boolean.parseBoolean(s)) {
            int openAppCount = preferences.getInt("open_app_count");
            if (openAppCount < 0) {
                openAppCount = 0;
            }
            long lastTimeTipChanged = preferences.getLong("tip_change_last_time");
            if (lastTimeTipChanged <= 0L) {
                lastTimeTipChanged = System.currentTimeMillis();
                preferences.setTipChangeLastTime(lastTimeTipChanged);
            }
            long currentTimeMillis = System.currentTimeMillis();
            // Waiting ends after 30 days once donate was clicked, else after more than 10 opens or
            // 7 days. Example, not clicked: open count 10 three days in still waits and stores 11;
            // the next launch has 11 > 10 and shows the card.
            boolean waiting = preferences.isDonateClicked()
                    ? currentTimeMillis - lastTimeTipChanged <= MONTH_MILLIS
                    : openAppCount <= 10 && currentTimeMillis - lastTimeTipChanged <= WEEK_MILLIS;
            if (waiting) {
                preferences.setOpenAppCount(openAppCount + 1);
                showDonateCard = false;
            } else {
                preferences.setShowDonateTip(true);
                preferences.setOpenAppCount(0);
                preferences.setTipChangeLastTime(currentTimeMillis);
                showDonateCard = true;
            }
        } else {
            showDonateCard = true;
        }

        // The ads tip follows the same waiting rule with its own keys, where clicked_ads_tip
        // selects the month limit.
        boolean showAdsTip;
        s = preferences.getString("show_ads_tip");
        if (!TextUtils.isEmpty(s) && !Boolean.parseBoolean(s)) {
            int openAppCountForAds = preferences.getInt("open_app_count_for_ads");
            if (openAppCountForAds < 0) {
                openAppCountForAds = 0;
            }
            long lastTimeTipChangedForAds = preferences.getLong("tip_change_last_time_for_ads");
            if (lastTimeTipChangedForAds <= 0L) {
                lastTimeTipChangedForAds = System.currentTimeMillis();
                preferences.setTipChangeLastTimeForAds(lastTimeTipChangedForAds);
            }
            long currentTimeMillis = System.currentTimeMillis();
            String clicked = preferences.getString("clicked_ads_tip");
            boolean waiting = (!TextUtils.isEmpty(clicked) && Boolean.parseBoolean(clicked))
                    ? currentTimeMillis - lastTimeTipChangedForAds <= MONTH_MILLIS
                    : openAppCountForAds <= 10 && currentTimeMillis - lastTimeTipChangedForAds <= WEEK_MILLIS;
            // When the wait ends the counters reset, and the tip is marked shown only if at least
            // one of three listed packages is not installed.
            if (!waiting) {
                preferences.setOpenAppCountForAds(0);
                preferences.setTipChangeLastTimeForAds(currentTimeMillis);
                if (!FeatureUtils.isPackageInstalled(context, "app.appdev.android.applocker")
                        || !FeatureUtils.isPackageInstalled(context, "app.appdev.android.filelocker")
                        || !FeatureUtils.isPackageInstalled(context, "app.appdev.android.texteditor")) {
                    showAdsTip = true;
                    preferences.setShowAdsTip(true);
                } else {
                    showAdsTip = false;
                }
            } else {
                openAppCountForAds++;
                preferences.setOpenAppCountForAds(openAppCountForAds);
                showAdsTip = false;
            }
        } else {
            showAdsTip = true;
        }

        // A locale change since the last launch marks the app list for a full reload, which the
        // first load then runs with a progress dialog.
        if (!Locale.getDefault().toString().equals(preferences.getString("default_locale"))) {
            Log.d("appdev_netblocker", "MainActivity:onCreate: locale changed");
            preferences.putString("default_locale", Locale.getDefault().toString());
            preferences.setNeedsReloadAppList(true);
        }
        appsListView = findViewById(R.id.apps_list_view);
        setupListView();
        appsListHeaderView = findViewById(R.id.apps_list_header_tv);
        appBarLayout = findViewById(R.id.app_bar_layout);
        appsListViewLayout = findViewById(R.id.apps_list_view_layout);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_progress_color);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.swipe_refresh_progress_bg_color);
        // Pull to refresh reloads the list with the spinner.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateAppList(false, false, false);
            }
        });
        overlayView = findViewById(R.id.apps_list_view_overlay);
        overlayView.setVisibility(View.GONE);
        overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // consume clicks while the list is disabled
            }
        });
        noItemTextView = findViewById(R.id.no_item_tv);
        noItemsLayout = findViewById(R.id.no_items_layout);
        // The empty-state button switches the filter to all apps.
        findViewById(R.id.show_all_apps_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("appdev_netblocker", "MainActivity:NoItem.AllAppsButton");
                selectShowOption(R.id.menu_show_all_apps);
            }
        });
        // The icon popup offers App info and Guide; only Guide is handled here, and it forces the
        // guide card on.
        findViewById(R.id.net_blocker_icon_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer[] items = {R.string.app_info, R.string.guide};
                MenuAdapter adapter = new MenuAdapter(context, android.R.layout.simple_list_item_1, items, context);
                int width = DialogFactory.measureContentWidth(context, adapter);
                DialogFactory.showPopupList(context, adapter, width, v, context.getPackageName(), new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // id of the guide item
                        if (id == R.string.guide) {
                            showGuideTip(Boolean.TRUE, null, false);
                        }
                    }
                });
            }
        });
        vpnSwitchLayout = findViewById(R.id.vpn_switch_layout);
        masterSwitch = findViewById(R.id.master_switch);
        // The switch ignores taps itself; its whole layout calls toggleVpn, and the switch is
        // flipped in code.
        masterSwitch.setClickable(false);
        masterSwitch.setBackground(null);
        vpnSwitchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleVpn();
            }
        });
        searchViewLayout = findViewById(R.id.search_view_layout);
        recentAppsTextLayout = findViewById(R.id.recent_apps_text_layout);
        SearchView view = findViewById(R.id.search_view);
        searchView = view;
        // Reaches SearchView's internal views by platform id to drop the edit frame margins and
        // size the search button to the bar height; if a lookup or cast fails the error is logged
        // and the defaults stay.
        try {
            LinearLayout editFrame = view.findViewById(view.getContext().getResources()
                    .getIdentifier("android:id/search_edit_frame", null, null));
            if (editFrame != null) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) editFrame.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, 0);
                editFrame.setLayoutParams(layoutParams);
            }
            ImageView searchButton = view.findViewById(view.getContext().getResources()
                    .getIdentifier("android:id/search_button", null, null));
            if (searchButton != null) {
                ViewGroup.LayoutParams layoutParams = searchButton.getLayoutParams();
                layoutParams.height = layoutParams.width = context.getResources()
                        .getDimensionPixelSize(R.dimen.search_bar_height);
                searchButton.setLayoutParams(layoutParams);
            }
        } catch (Exception e) {
            BuilderErrorLogger.appendAndLogError(new StringBuilder(), DialogFactory.TAG, "setupSearchView: ", e, "appdev_netblocker");
        }
        // A saved query restores search mode and resubmits the query.
        if (savedInstanceState != null) {
            try {
                String q = savedInstanceState.getString("search_view_query_text", null);
                if (q != null) {
                    Log.d("appdev_netblocker", "MainActivity:onCreate: set searchView:" + q + ".");
                    searchMode = true;
                    appBarLayout.setVisibility(View.GONE);
                    searchViewLayout.setVisibility(View.VISIBLE);
                    searchView.setIconified(false);
                    searchView.setQuery(q, true);
                }
            } catch (Exception e) {
                ErrorLogger.logError("MainActivity:", "onCreate: failed to restore search view: ", e, "appdev_netblocker");
            }
        }
        // Closing acts only in search mode: the app bar returns, reverse layout is cleared, loader
        // 2 is dropped and the normal list reloads. Returning false lets SearchView collapse as
        // usual.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                if (!searchMode) {
                    return false;
                }
                searchMode = false;
                appBarLayout.setVisibility(View.VISIBLE);
                if (layoutManager != null) {
                    layoutManager.setReverseLayout(false);
                }
                searchViewLayout.setVisibility(View.GONE);
                searchView.setEnabled(false);
                Log.d("appdev_netblocker", "MainActivity:SearchView.onClose");
                getLoaderManager().destroyLoader(2);
                updateAppList(true, false, false);
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // An empty query loads with the list hidden; a submit searches with it shown and
                // clears focus.
                boolean invisible = TextUtils.isEmpty(newText);
                searchAppList(newText, invisible);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                searchAppList(query, false);
                searchView.clearFocus();
                return false;
            }
        });
        bottomMainMenuLayout = findViewById(R.id.bottom_bar_main_menu_layout);
        bottomGroupMenuLayout = findViewById(R.id.bottom_bar_group_menu_layout);
        selectedCountTextView = findViewById(R.id.selected_items_count_tv);
        groupMenuCloseButton = findViewById(R.id.group_menu_close_btn);
        groupMenuCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeGroupMenu();
            }
        });
        groupMenuMoreLayout = findViewById(R.id.group_menu_more_layout);
        // Group actions need a selected group and at least one checked app; with none checked a
        // toast says so.
        groupMenuMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlbumFolder group;
                int selectedCount;
                if (appListAdapter != null) {
                    group = appListAdapter.selectedGroup;
                    selectedCount = appListAdapter.selectedCount;
                } else {
                    group = null;
                    selectedCount = 0;
                }
                if (group == null) {
                    return;
                }
                if (selectedCount < 1) {
                    Toast.makeText(context, R.string.no_items_selected, Toast.LENGTH_SHORT).show();
                    return;
                }
                groupManager.showGroupOptions(groupMenuMoreLayout, null, group, preferences, new GroupManager.OnGroupActionListener() {
                    @Override
                    public void onGroupChanged(AlbumFolder changedGroup) {
                        updateAppList(false, false, false);
                    }

                    @Override
                    public void onMessage(String message) {
                    }

                    @Override
                    public void onDefaultGroupsRestored() {
                    }

                    // Opens settings on the create-group purchase, passing a SKU from
                    // BillingManager.featureSkus and the feature name.
                    @Override
                    public void onPurchaseRequired() {
                        startSettingsActivity(-1,
                                BillingManager.featureSkus.get(9),
                                context.getString(R.string.create_app_group));
                    }
                });
            }
        });
        menuSearchLayout = findViewById(R.id.menu_search_layout);
        // Enters search mode and runs the current query; the list hides while loading only when
        // search mode was not already on.
        menuSearchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String searchQuery = searchView.getQuery().toString();
                boolean invisible = !searchMode;
                Log.d("appdev_netblocker", "MainActivity:onClick: search menu:" + searchQuery + ",invisible=" + invisible);
                searchMode = true;
                appBarLayout.setVisibility(View.GONE);
                searchViewLayout.setVisibility(View.VISIBLE);
                searchView.setIconified(false);
                searchView.setEnabled(true);
                searchAppList(searchQuery, invisible);
            }
        });
        menuOptionLayout = findViewById(R.id.menu_option_layout);
        menuOptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup each time; its items go into the fields so updateMenuState can set
                // them.
                final PopupMenu popupMenu = new PopupMenu(context, menuOptionLayout);
                MenuInflater menuInflater = popupMenu.getMenuInflater();
                Menu menu = popupMenu.getMenu();
                menuInflater.inflate(R.menu.main_menu, menu);
                sortByUidItem = menu.findItem(R.id.menu_sort_by_uid);
                sortByNameItem = menu.findItem(R.id.menu_sort_by_name);
                showAllAppsItem = menu.findItem(R.id.menu_show_all_apps);
                showRecentAppsItem = menu.findItem(R.id.menu_show_recent_apps);
                showSystemAppsItem = menu.findItem(R.id.menu_show_only_system_apps);
                showLaunchableAppsItem = menu.findItem(R.id.menu_show_only_launchable_apps);
                showOnTopItem = menu.findItem(R.id.menu_show_on_top);
                showAppGroupsItem = menu.findItem(R.id.menu_show_app_groups);
                createGroupItem = menu.findItem(R.id.menu_create_new_group);
                updateMenuState();
                // Sort and show options are hidden during search; SearchAppsLoader reads neither.
                if (searchMode) {
                    sortByUidItem.setVisible(false);
                    sortByNameItem.setVisible(false);
                    showAllAppsItem.setVisible(false);
                    showRecentAppsItem.setVisible(false);
                    showSystemAppsItem.setVisible(false);
                    showLaunchableAppsItem.setVisible(false);
                    showOnTopItem.setVisible(false);
                }
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {
                        // The popup is dismissed first and the action posted to the handler, so it
                        // runs after the menu closes.
                        popupMenu.dismiss();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("appdev_netblocker", "MainActivity:selectMenuItem: " + item.getItemId());
                                int itemId = item.getItemId();
                                if (itemId == android.R.id.home) {
                                    return;
                                }
                                if (itemId == R.id.menu_profiles) {
                                    // The trial offer shows when profiles are not purchased and
                                    // the trial has expired.
                                    boolean showTrial = !preferences.isPurchasedProfiles() && preferences.isFreeTrialExpired();
                                    profileManager.showProfilesDialog(context, showTrial, appsDatabase, preferences,
                                            new ProfilesLoadListener(MainActivity.this, showTrial));
                                    return;
                                }
                                switch (itemId) {
                                    case R.id.menu_create_new_group:
                                        groupManager.showCreateGroupDialog(true, preferences, new CreateAppGroupCallback(MainActivity.this));
                                        return;
                                    // Unblock or block every app: with at least one row changed,
                                    // notify, reload silently with every row redrawn, and
                                    // reconnect a running VPN at status 1; with no change only the
                                    // spinner stops.
                                    case R.id.menu_deselect_all:
                                        swipeRefreshLayout.setRefreshing(true);
                                        if (appsDatabase.setAllBlocked(false, false) > 0) {
                                            notificationHelper.notifyAllAppsChanged();
                                            updateAppList(false, true, true);
                                            if (preferences.getVpnStatus() == 1) {
                                                reconnectVpn(false);
                                            }
                                            return;
                                        }
                                        swipeRefreshLayout.setRefreshing(false);
                                        return;
                                    case R.id.menu_select_all:
                                        swipeRefreshLayout.setRefreshing(true);
                                        if (appsDatabase.setAllBlocked(false, true) > 0) {
                                            notificationHelper.notifyAllAppsChanged();
                                            updateAppList(false, true, true);
                                            if (preferences.getVpnStatus() == 1) {
                                                reconnectVpn(false);
                                            }
                                            return;
                                        }
                                        swipeRefreshLayout.setRefreshing(false);
                                        return;
                                    case R.id.menu_settings:
                                        startSettingsActivity(-1, null, null);
                                        return;
                                    case R.id.menu_show_all_apps:
                                    case R.id.menu_show_only_launchable_apps:
                                    case R.id.menu_show_only_system_apps:
                                    case R.id.menu_show_recent_apps:
                                        selectShowOption(item.getItemId());
                                        return;
                                    // Toggles show_app_groups; break leads to the full reload
                                    // below.
                                    case R.id.menu_show_app_groups: {
                                        boolean showAppGroups = preferences.isShowAppGroups();
                                        preferences.putString("show_app_groups", Boolean.toString(!showAppGroups));
                                        updateMenuState();
                                        break;
                                    }
                                    case R.id.menu_show_on_top: {
                                        int showOnTop = preferences.getShowOnTop();
                                        if (showOnTop == 0) {
                                            preferences.setShowOnTop(1);
                                        } else if (showOnTop == 1) {
                                            preferences.setShowOnTop(0);
                                        }
                                        updateMenuState();
                                        // Under option 1, recent apps, no reload follows.
                                        if (preferences.getShowOption() == 1) {
                                            return;
                                        }
                                        break;
                                    }
                                    case R.id.menu_sort_by_name:
                                        preferences.putString("sort_by_column", "name");
                                        updateMenuState();
                                        break;
                                    case R.id.menu_sort_by_uid:
                                        preferences.putString("sort_by_column", "uid");
                                        updateMenuState();
                                        break;
                                    default:
                                        return;
                                }
                                // Reached by the groups, show-on-top and sort cases.
                                updateAppList(true, false, false);
                            }
                        });
                        return true;
                    }
                });
                popupMenu.show();
            }
        });
        guideTipDescriptionView = findViewById(R.id.guide_tip_card_description_tv);
        guideTipLayout = findViewById(R.id.guide_tip_card_layout);
        // Closing the guide card turns off both the guide and the trial tip.
        findViewById(R.id.guide_tip_card_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences.setShowGuideTip(false);
                preferences.putString("show_trial_tip", Boolean.toString(false));
                guideTipLayout.setVisibility(View.GONE);
            }
        });
        // Tapping the guide card opens settings.
        guideTipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSettingsActivity(-1, null, null);
            }
        });
        // The guide card is built first; the ads card shows only if neither the guide nor the
        // trial tip is on.
        boolean showTrialTip = preferences.isShowTrialTip();
        boolean showGuideTip = showGuideTip(null, showTrialTip, false);
        final View adsTipLayout = findViewById(R.id.ads_tip_card_layout);
        TextView adsTipText = findViewById(R.id.ads_tip_card_text);
        if (showAdsTip && !showGuideTip && !showTrialTip) {
            StringBuilder txt = new StringBuilder(context.getResources().getString(R.string.ads_description_title));
            // Under a title line, each promoted package not installed adds one bullet.
            if (!FeatureUtils.isPackageInstalled(context, "app.appdev.android.securenote")) {
                txt.append("\n\u2022 ");
                txt.append(context.getResources().getString(R.string.ads_description_secure_note));
            }
            if (!FeatureUtils.isPackageInstalled(context, "app.appdev.android.applocker")) {
                txt.append("\n\u2022 ");
                txt.append(context.getResources().getString(R.string.ads_description_app_locker));
            }
            if (!FeatureUtils.isPackageInstalled(context, "app.appdev.android.filelocker")) {
                txt.append("\n\u2022 ");
                txt.append(context.getResources().getString(R.string.ads_description_file_locker));
            }
            if (!FeatureUtils.isPackageInstalled(context, "app.appdev.android.texteditor")) {
                txt.append("\n\u2022 ");
                txt.append(context.getResources().getString(R.string.ads_description_text_editor));
            }
            adsTipText.setText(txt.toString());
            adsTipLayout.setVisibility(View.VISIBLE);
        }
        // Close and tap both hide the ads card and restart its wait; a tap also records the click,
        // which switches to the 30-day limit, then calls FeatureUtils.openDeveloperApps.
        findViewById(R.id.ads_tip_card_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences.setShowAdsTip(false);
                preferences.setOpenAppCountForAds(0);
                preferences.setTipChangeLastTimeForAds(System.currentTimeMillis());
                adsTipLayout.setVisibility(View.GONE);
            }
        });
        adsTipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences.setShowAdsTip(false);
                preferences.setOpenAppCountForAds(0);
                preferences.setTipChangeLastTimeForAds(System.currentTimeMillis());
                preferences.putString("clicked_ads_tip", Boolean.toString(true));
                adsTipLayout.setVisibility(View.GONE);
                FeatureUtils.openDeveloperApps(context);
            }
        });
        alwaysOnTipLayout = findViewById(R.id.always_on_tip_card_layout);
        alwaysOnTipCheckBox = findViewById(R.id.always_on_tip_card_not_show_check);
        // Closing stores the checkbox as not_show_always_on_tip, which showAlwaysOnTipIfNeeded
        // honours.
        findViewById(R.id.always_on_tip_card_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alwaysOnTipLayout.setVisibility(View.GONE);
                preferences.setShowAlwaysOnTip(false);
                preferences.putString("not_show_always_on_tip", Boolean.toString(alwaysOnTipCheckBox.isChecked()));
            }
        });
        // A tap opens the always-on dialog only if always-on is still detectably off, then hides
        // the card the same way.
        alwaysOnTipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FeatureUtils.canDetectAlwaysOnVpn() && !FeatureUtils.isAlwaysOnVpnEnabled(context)) {
                    showAlwaysOnDialog(true);
                }
                alwaysOnTipLayout.setVisibility(View.GONE);
                preferences.setShowAlwaysOnTip(false);
                preferences.putString("not_show_always_on_tip", Boolean.toString(alwaysOnTipCheckBox.isChecked()));
            }
        });
        batteryTipLayout = findViewById(R.id.battery_optimization_tip_card_layout);
        batteryTipCheckBox = findViewById(R.id.battery_optimization_tip_card_not_show_check);
        findViewById(R.id.battery_optimization_tip_card_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                batteryTipLayout.setVisibility(View.GONE);
                preferences.setShowBatteryOptimizationTip(false);
                preferences.putString("not_show_ignore_battery_optimization_tip", Boolean.toString(batteryTipCheckBox.isChecked()));
            }
        });
        // A tap shows the battery dialog if the app is still not exempt, then hides the card and
        // stores the checkbox like the close button.
        batteryTipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FeatureUtils.isBatteryOptimizationSupported() && !FeatureUtils.isIgnoringBatteryOptimizations(context)) {
                    if (batteryOptimizationDialog == null || !batteryOptimizationDialog.isShowing()) {
                        batteryOptimizationDialog = DialogFactory.showBatteryOptimizationDialog(MainActivity.this);
                        DialogFactory.applyButtonStyle(batteryOptimizationDialog);
                    }
                }
                batteryTipLayout.setVisibility(View.GONE);
                preferences.setShowBatteryOptimizationTip(false);
                preferences.putString("not_show_ignore_battery_optimization_tip", Boolean.toString(batteryTipCheckBox.isChecked()));
            }
        });
        boolean isDonated = preferences.isDonated();
        TextView tv = findViewById(R.id.donate_tip_card_description_tv);
        if (tv != null) {
            // The donate text holds a "%s" placeholder covered by a two-character icon span.
            // Example: "Tap %s now" gives arr[0] = "Tap ", so the icon covers 4 to 6.
            String[] arr = context.getResources().getString(R.string.donate_description).split("%s");
            SpannableStringBuilder builder = new SpannableStringBuilder(context.getResources().getString(R.string.donate_description));
            builder.setSpan(new ImageSpan(context, R.drawable.ic_donate, ImageSpan.ALIGN_BOTTOM),
                    arr[0].length(), arr[0].length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(builder);
        }
        donateTipLayout = findViewById(R.id.donate_tip_card_layout);
        // Donors never see the donate card.
        if (showDonateCard && !isDonated) {
            donateTipLayout.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.donate_tip_card_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.hideDonateTip(MainActivity.this);
            }
        });
        donateTipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, BillingActivity.class));
            }
        });
        menuDonateLayout = findViewById(R.id.menu_donate_layout);
        menuDonateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.hideDonateTip(MainActivity.this);
                startActivity(new Intent(context, BillingActivity.class));
            }
        });
        final LinearLayout showAdsGuideCardLayout = findViewById(R.id.show_ads_guide_tip_card_layout);
        // For donors the ads guide card shows once, since its flag is cleared right away;
        // donate-clicked is also set, so the month limit applies from then on.
        if (isDonated) {
            if (preferences.isShowAdsGuideTip()) {
                showAdsGuideCardLayout.setVisibility(View.VISIBLE);
            }
            if (!preferences.isDonateClicked()) {
                preferences.setDonateClicked(true);
            }
            preferences.setShowAdsGuideTip(false);
        }
        findViewById(R.id.show_ads_guide_tip_card_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences.setShowAdsGuideTip(false);
                showAdsGuideCardLayout.setVisibility(View.GONE);
            }
        });
        showAdsGuideCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences.setShowAdsGuideTip(false);
                showAdsGuideCardLayout.setVisibility(View.GONE);
                startSettingsActivity(1, null, null);
            }
        });
        // AdUtils decides once whether ads show, and the same answer feeds interstitial and
        // banner.
        interstitialAdManager = new InterstitialAdManager();
        boolean showAd = AdUtils.shouldShowAds(context, preferences);
        interstitialAdManager.load(this, "ca-app-pub-0000000000000000/0000000000", showAd, isDonated);
        bannerAdLoader = new BannerAdLoader(this);
        bannerAdLoader.load(showAd);
        adViewController = new AdViewController();
        // Menu state, switch and the first load, with isOnCreate true, follow once all views
        // exist.
        updateMenuState();
        updateUi(-1);
        updateAppList(true, false, false);
        // Observers also watch descendants, so per-key preference URIs reach preferenceObserver.
        context.getContentResolver().registerContentObserver(AppsProviderContract.PREFERENCE_URI, true, preferenceObserver);
        context.getContentResolver().registerContentObserver(AppsProviderContract.APPS_URI, true, appsObserver);
        context.getContentResolver().registerContentObserver(AppsProviderContract.APP_GROUPS_URI, true, groupsObserver);
        IntentFilter packageIntentFilter = new IntentFilter();
        packageIntentFilter.addAction("android.intent.action.PACKAGE_ADDED");
        packageIntentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
        // Package broadcasts carry package: URIs, so the filter needs this scheme to match them.
        packageIntentFilter.addDataScheme("package");
        context.registerReceiver(packageReceiver, packageIntentFilter);
    }

    /**
     * Tears down what onCreate set up. Loaders go first and pending what=1 messages are removed,
     * so no list is handed to dead views; observers and the receiver are set to null after
     * unregistering.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("appdev_netblocker", "MainActivity:onDestroy");
        getLoaderManager().destroyLoader(1);
        getLoaderManager().destroyLoader(2);
        if (handler != null) {
            try {
                handler.removeMessages(1);
            } catch (Exception e) {
            }
        }
        if (preferenceObserver != null) {
            getContentResolver().unregisterContentObserver(preferenceObserver);
            preferenceObserver = null;
        }
        if (appsObserver != null) {
            context.getContentResolver().unregisterContentObserver(appsObserver);
            appsObserver = null;
        }
        if (groupsObserver != null) {
            context.getContentResolver().unregisterContentObserver(groupsObserver);
            groupsObserver = null;
        }
        if (packageReceiver != null) {
            context.unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }
        if (progressHelper != null) {
            progressHelper.dismiss();
        }
        if (vpnPermissionDialog != null && vpnPermissionDialog.isShowing()) {
            vpnPermissionDialog.dismiss();
        }
        if (alwaysOnDialog != null && alwaysOnDialog.isShowing()) {
            alwaysOnDialog.dismiss();
        }
        if (batteryOptimizationDialog != null && batteryOptimizationDialog.isShowing()) {
            batteryOptimizationDialog.dismiss();
        }
        if (appMonitorDialog != null && appMonitorDialog.isShowing()) {
            appMonitorDialog.dismiss();
        }
        if (profileManager != null) {
            profileManager.dismissDialogs();
        }
        if (groupManager != null) {
            groupManager.dismissDialogs();
        }
        AppListAdapter adapter = appListAdapter;
        if (adapter != null) {
            // cleared makes updateList and updateListStep stop for any step still posted.
            adapter.cleared = true;
            try {
                ArrayList<SelectionEntry> items = adapter.items;
                if (items != null) {
                    items.clear();
                    adapter.items = null;
                }
            } catch (Exception e) {
            }
            try {
                ArrayAdapter<Integer> menuAdapter = adapter.menuAdapter;
                if (menuAdapter != null) {
                    menuAdapter.clear();
                    adapter.menuAdapter = null;
                }
            } catch (Exception e) {
            }
            appListAdapter = null;
        }
        // Both ad objects are destroyed here.
        if (interstitialAdManager != null) {
            interstitialAdManager.destroy();
        }
        if (adViewController != null) {
            NativeAd nativeAd = adViewController.nativeAd;
            if (nativeAd != null) {
                nativeAd.destroy();
            }
        }
    }

    /**
     * Storing the new intent lets onResume read its action.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("appdev_netblocker", "MainActivity:onNewIntent");
        setIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("appdev_netblocker", "MainActivity:onPause");
        stopBillingHelper();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d("appdev_netblocker", "MainActivity:onRestoreInstanceState: " + savedInstanceState.toString());
    }

    /**
     * Syncs the switch unless a start is in progress, re-evaluates tips and the app monitor
     * dialog, runs a start or stop action from the intent once, then reconnects billing and turns
     * off features no longer available.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("appdev_netblocker", "MainActivity:onResume: turningOn=" + turningOn);
        int status = preferences.getVpnStatus();
        if (!turningOn) {
            updateUi(status);
        }
        showAlwaysOnTipIfNeeded(status);
        // A tip shown earlier is hidden once always-on is enabled in system settings.
        if (alwaysOnTipLayout.getVisibility() != View.GONE && FeatureUtils.isAlwaysOnVpnEnabled(context)) {
            alwaysOnTipLayout.setVisibility(View.GONE);
            preferences.setShowAlwaysOnTip(false);
        }
        showBatteryOptimizationIfNeeded(status);
        if (batteryTipLayout.getVisibility() != View.GONE && FeatureUtils.isIgnoringBatteryOptimizations(context)) {
            batteryTipLayout.setVisibility(View.GONE);
            preferences.setShowBatteryOptimizationTip(false);
        }
        showAppMonitorGuideIfNeeded(status);
        if (getIntent() != null) {
            String action = getIntent().getAction();
            // The intent is cleared so its action runs only once.
            setIntent(null);
            Log.d("appdev_netblocker", "MainActivity:handleNewIntent: action=" + action);
            // action_start_vpn toggles only when the status is not 1; action_stop_vpn only when it
            // is not 2.
            if ("action_start_vpn".equals(action)) {
                if (preferences.getVpnStatus() != 1) {
                    Log.d("appdev_netblocker", "MainActivity:handleNewIntent: starting service");
                    toggleVpn();
                }
            } else if ("action_stop_vpn".equals(action) && preferences.getVpnStatus() != 2) {
                Log.d("appdev_netblocker", "MainActivity:handleNewIntent: stopping service");
                toggleVpn();
            }
        }
        stopBillingHelper();
        try {
            billingHelper = new BillingManager(context, "MainActivity:", new BillingProductsListener(this));
            billingHelper.startConnection(null, null, new BillingSetupListener(this), new PurchaseUpdateListener(this));
        } catch (Exception e) {
            ErrorLogger.logError("MainActivity:", "initBillingHelper: ", e, "appdev_netblocker");
        }
        // When features were disabled, the VPN restarts if the status read at the top was 1.
        if (FeatureUtils.disableUnavailableFeatures(context, preferences, profileManager, groupManager)) {
            Log.e("appdev_netblocker", "MainActivity:onResume: reconnect vpn because feature disabled");
            updateVpnIfNeeded(status);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The query is saved only while the search view is expanded; a null query is stored as "",
        // so onCreate still enters search mode.
        if (searchView != null && !searchView.isIconified()) {
            CharSequence query = searchView.getQuery();
            Log.d("appdev_netblocker", "MainActivity:onSaveInstanceState: searchView:" + query + ".");
            outState.putString("search_view_query_text", query == null ? "" : query.toString());
        }
        super.onSaveInstanceState(outState);
    }

    /*
     * Searches apps by name or uid, then by package name, in a background thread
     */
    public static class SearchAppsLoader extends AsyncTaskLoader<ArrayList<SelectionEntry>> {
        /**
         * Extended with the loader id and query in onStartLoading for log lines.
         */
        public String tag;
        public final String query;
        public final boolean invisible;

        public SearchAppsLoader(Context context, String searchQuery, boolean invisible) {
            super(context);
            tag = "MainActivity:" + SearchAppsLoader.class.getSimpleName() + ":";
            query = searchQuery;
            this.invisible = invisible;
        }

        /**
         * Runs off the main thread with its own managers built from the loader context.
         */
        @Override
        public ArrayList<SelectionEntry> loadInBackground() {
            Log.d("appdev_netblocker", tag + "loadInBackground");
            Context context = getContext();
            AppListManager appsDatabase = new AppListManager(context);
            PreferenceStore preferences = new PreferenceStore(context);
            ArrayList<SelectionEntry> appList;
            if (!TextUtils.isEmpty(query)) {
                // Single quotes are doubled for the SQL string literal: it's becomes it''s.
                String escapedQuery = query.replace("'", "''");
                appList = new ArrayList<>();
                // Matches anywhere in name or uid; the sort puts prefix matches first. Example,
                // query "ch": "chat" ranks above "rich".
                String selection = "name LIKE '%" + escapedQuery + "%' OR uid LIKE '%" + escapedQuery + "%'";
                String sortOrder = "name LIKE '" + escapedQuery + "%' DESC, uid LIKE '" + escapedQuery + "%' DESC";
                boolean notFound = false;
                // At most two passes; the second, by package name, runs only when the first
                // returns no cursor or no rows.
                for (int attempt = 0; attempt < 2; attempt++) {
                    if (notFound) {
                        // nothing matched by name or uid, search by package name
                        selection = "package LIKE '%" + escapedQuery + "%'";
                        sortOrder = "package LIKE '" + escapedQuery + "%' DESC";
                    }
                    try (Cursor cursor = appsDatabase.context.getContentResolver().query(AppsProviderContract.APPS_URI, null, selection, null, sortOrder)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            do {
                                try {
                                    // A row that fails to convert is skipped.
                                    MediaItem appInfo = AppListManager.toItem(cursor);
                                    appList.add(new SelectionEntry(appInfo, null));
                                } catch (Exception e) {
                                }
                            } while (cursor.moveToNext());
                        } else {
                            notFound = true;
                        }
                    } catch (Exception e) {
                        BuilderErrorLogger.appendAndLogError(new StringBuilder(), AppListManager.TAG, "searchApps: ", e, "appdev_netblocker");
                    }
                    // A query that threw leaves notFound false, so the package search is not
                    // tried.
                    if (!notFound) {
                        break;
                    }
                }
            } else {
                // An empty query returns the recent apps.
                appList = appsDatabase.getRecentApps(-1);
            }
            // With groups on, only groups that hold a result are added.
            return preferences.isShowAppGroups()
                    ? MainActivity.buildGroupedList(appList, new GroupsDatabase(context).getGroups(true, 1001), true)
                    : appList;
        }

        /**
         * An unfinished load is cancelled when the loader is reset.
         */
        @Override
        public void onReset() {
            Log.d("appdev_netblocker", tag + "onReset");
            cancelLoad();
            super.onReset();
        }

        /**
         * Every start forces a fresh load; nothing is cached.
         */
        @Override
        public void onStartLoading() {
            tag = tag + getId() + " [" + query + "]: ";
            Log.d("appdev_netblocker", tag + "onStartLoading");
            forceLoad();
        }

        @Override
        public void onStopLoading() {
            Log.d("appdev_netblocker", tag + "onStopLoading");
            super.onStopLoading();
        }
    }

    /*
     * Loads the app list in a background thread and sends it back to the activity handler
     */
    public static class UpdateAppsLoader extends AsyncTaskLoader<ArrayList<SelectionEntry>> {
        public static final String TAG;
        /**
         * The activity's main-thread handler; the list travels back through it.
         */
        public final Handler handler;
        public final boolean isOnCreate;
        public final boolean isSilentUpdate;
        public final boolean needToNotifyAll;
        public final boolean isShowProgressDialog;
        public final SummaryEntry profile;

        static {
            TAG = "MainActivity:" + UpdateAppsLoader.class.getSimpleName() + ":";
        }

        public UpdateAppsLoader(Context context, Handler handler, boolean isOnCreate, boolean isSilentUpdate, boolean needToNotifyAll, boolean isShowProgressDialog, SummaryEntry profile) {
            super(context);
            this.handler = handler;
            this.isOnCreate = isOnCreate;
            this.isSilentUpdate = isSilentUpdate;
            this.needToNotifyAll = needToNotifyAll;
            this.isShowProgressDialog = isShowProgressDialog;
            this.profile = profile;
        }

        /**
         * Steps: apply the profile, rebuild the app table if marked, query the list up to three
         * times, add groups, send the result to the handler, then check whether installed apps
         * changed.
         */
        @Override
        public ArrayList<SelectionEntry> loadInBackground() {
            Log.d("appdev_netblocker", TAG + "loadInBackground");
            Context context = getContext();
            AppListManager appsDatabase = new AppListManager(context);
            GroupsDatabase groupsDatabase = new GroupsDatabase(context);
            PreferenceStore preferences = new PreferenceStore(context);
            // The profile is applied first so the list reflects it; when applyProfile reports
            // success the current profile id is stored and widgets are redrawn.
            if (profile != null && ProfileManager.applyProfile(profile.config, appsDatabase, new NotificationHelper(context))) {
                Log.d("appdev_netblocker", TAG + "loadInBackground: applied profile");
                preferences.setCurrentProfileId(profile.rowId);
                XWidgetProvider.updateWidgets(context);
            }
            boolean reloaded;
            // Full rebuild from installed apps: the table is replaced and the reload flag cleared
            // only when the built list is non-empty, so a failed read leaves the flag set for the
            // next load. reloaded is true whenever a rebuild was attempted.
            if (preferences.needsReloadAppList()) {
                boolean isAppListEmpty = appsDatabase.getAppCount() < 1;
                Log.d("appdev_netblocker", TAG + "loadInBackground: reloading app list: empty=" + isAppListEmpty);
                List<ApplicationInfo> installedApps = FeatureUtils.getInstalledApps(context);
                if (installedApps != null) {
                    ArrayList<MediaItem> appInfoList = FeatureUtils.buildAppInfoList(context, appsDatabase, groupsDatabase, preferences, installedApps, !isAppListEmpty, false);
                    if (appInfoList.size() > 0) {
                        appsDatabase.deleteAllApps(false);
                        appsDatabase.insertApps(false, appInfoList);
                        preferences.setInstalledAppsHashCode(FeatureUtils.getAppsHashCode(installedApps));
                        preferences.setNeedsReloadAppList(false);
                    }
                }
                Log.d("appdev_netblocker",
                        TAG + "loadInBackground: reload app list done: " + (installedApps != null ? String.valueOf(installedApps.size()) : "null"));
                reloaded = true;
            } else {
                reloaded = false;
            }
            ArrayList<SelectionEntry> itemList = new ArrayList<>();
            // An empty result is retried, three passes in all; after the third the empty list is
            // kept.
            for (int tries = 0; tries < 3; tries++) {
                if (preferences.getShowOption() == 1) {
                    itemList = appsDatabase.getRecentApps(-1);
                } else {
                    int mode = preferences.getShowOption();
                    String sortColumn = preferences.getString("sort_by_column");
                    if (TextUtils.isEmpty(sortColumn)) {
                        sortColumn = "name";
                    }
                    int showOnTop = preferences.getShowOnTop();
                    // Example: option 3 gives is_system=1 and is_launchable!=-1, option 4 gives
                    // is_system!=-1 and is_launchable=1, and other options use != -1 for both;
                    // user_id is always 0.
                    boolean systemOnly = mode == 3;
                    boolean launchableOnly = mode == 4;
                    String selection = "user_id" + "=?" + " and "
                            + "is_system" + (systemOnly ? "=?" : "!=?") + " and "
                            + "is_launchable" + (launchableOnly ? "=?" : "!=?");
                    String[] selectionArgs = new String[3];
                    selectionArgs[0] = String.valueOf(0);
                    selectionArgs[1] = systemOnly ? "1" : "-1";
                    selectionArgs[2] = launchableOnly ? "1" : "-1";
                    itemList = new ArrayList<>();
                    // blocked_status adds the two flags: Wi-Fi 1 and mobile 0 gives 1.
                    String[] projection = {"*", "blocked_wifi+blocked_mobile AS blocked_status"};
                    // Show-on-top 1 sorts blocked_status ascending, so unblocked apps come first;
                    // 0 sorts descending. Ties go by the sort column, then name, both
                    // case-insensitive.
                    try (Cursor cursor = appsDatabase.context.getContentResolver()
                            .query(AppsProviderContract.APPS_URI, projection, selection, selectionArgs,
                                    "blocked_status" + (showOnTop == 1 ? " ASC, " : " DESC, ")
                                    + sortColumn + " COLLATE NOCASE ASC, " + "name" + " COLLATE NOCASE ASC")) {
                        if (cursor != null && cursor.moveToFirst()) {
                            do {
                                try {
                                    MediaItem appInfo = AppListManager.toItem(cursor);
                                    itemList.add(new SelectionEntry(appInfo, null));
                                } catch (Exception e) {
                                }
                            } while (cursor.moveToNext());
                        }
                    } catch (Exception e) {
                        BuilderErrorLogger.appendAndLogError(new StringBuilder(), AppListManager.TAG, "getApps: ", e, "appdev_netblocker");
                    }
                }
                Log.d("appdev_netblocker", TAG + "loadInBackground: loaded app list, tries=" + tries);
                if (itemList.size() <= 0) {
                    Log.e("appdev_netblocker", TAG + "loadInBackground: loaded app list failure");
                    continue;
                }
                Log.d("appdev_netblocker", TAG + "loadInBackground: loaded app list successfully");
                break;
            }
            if (preferences.isShowAppGroups()) {
                ArrayList<AlbumFolder> groupList = groupsDatabase.getGroups(true, 1001);
                Log.d("appdev_netblocker", TAG + "loadInBackground: loaded group list: " + groupList.size());
                // With fewer groups than the defaults and checkDefaultGroups returning false, the
                // list is marked for reload and APPS_URI notified, which makes appsObserver start
                // a new load; this load returns without messaging the activity.
                if (groupList.size() < GroupManager.DEFAULT_GROUPS.length && !new GroupManager(context, appsDatabase, groupsDatabase).checkDefaultGroups()) {
                    Log.e("appdev_netblocker", TAG + "loadInBackground: have just added default groups");
                    preferences.setNeedsReloadAppList(true);
                    context.getContentResolver().notifyChange(AppsProviderContract.APPS_URI, null);
                    return itemList;
                }
                itemList = MainActivity.buildGroupedList(itemList, groupList, false);
            }
            Log.d("appdev_netblocker", TAG + "publishProgress: " + (handler != null));
            // The list reaches the activity here, not through onLoadFinished, which only destroys
            // loader 1.
            if (handler != null) {
                // this sends data back to the activity
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("item_list", itemList);
                bundle.putBoolean("is_on_create", isOnCreate);
                bundle.putBoolean("is_silent_update", isSilentUpdate);
                bundle.putBoolean("need_to_notify_all", needToNotifyAll);
                bundle.putBoolean("is_show_progress_dialog", isShowProgressDialog);
                bundle.putParcelable("profile_need_apply", profile);
                Message message = Message.obtain();
                message.what = 1;
                message.setData(bundle);
                handler.sendMessage(message);
            }
            // After a load that did not rebuild, the installed-apps hash is compared; on a change
            // the reload flag is set and the notify starts another load, which rebuilds.
            if (!reloaded) {
                Log.d("appdev_netblocker", TAG + "loadInBackground: checking apps changed");
                List<ApplicationInfo> appsList = FeatureUtils.getInstalledApps(context);
                if (appsList != null && preferences.getInt("installed_apps_hash_code") != FeatureUtils.getAppsHashCode(appsList)) {
                    Log.d("appdev_netblocker", TAG + "loadInBackground: installed apps changed");
                    preferences.setNeedsReloadAppList(true);
                    context.getContentResolver().notifyChange(AppsProviderContract.APPS_URI, null);
                }
            }
            Log.d("appdev_netblocker", TAG + "loadInBackground: done");
            return itemList;
        }

        @Override
        public void onReset() {
            Log.d("appdev_netblocker", TAG + "onReset");
            super.onReset();
        }

        /**
         * Every start forces a fresh load.
         */
        @Override
        public void onStartLoading() {
            Log.d("appdev_netblocker", TAG + "onStartLoading");
            forceLoad();
        }

        @Override
        public void onStopLoading() {
            Log.d("appdev_netblocker", TAG + "onStopLoading");
            super.onStopLoading();
        }
    }

    /**
     * Rows are SelectionEntry items of kind 1 (group), 2 (app) or 3 (ad). The adapter holds the
     * group selection state, the per-network display flag and the ad row flag, and mostly redraws
     * through mObservable.notifyChanged.
     */
    public class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public String query;
        /**
         * Last visible position seen by updateListStep; -1 right after a restart.
         */
        public int lastVisibleItemIndex = 0;
        public ArrayList<SelectionEntry> items = new ArrayList<>();
        public boolean showAppGroups = false;
        /**
         * Group whose apps are being checked; null outside selection mode.
         */
        public AlbumFolder selectedGroup = null;
        public int selectedCount = 0;
        public boolean blockPerNetworkType = false;
        /**
         * Set in onDestroy; the update entry points check it and stop.
         */
        public volatile boolean cleared = false;
        /**
         * True while an ad row is in items.
         */
        public volatile boolean hasAdItem = false;
        public ArrayAdapter<Integer> menuAdapter;
        /**
         * Width for the per-app popup, measured once.
         */
        public final int menuWidth;
        public final MainActivity activity = MainActivity.this;

        /**
         * Stable ids are switched on here, before any observer registers, as the thrown message
         * requires.
         */
        public AppListAdapter() {
            if (mObservable.hasObservers()) {
                throw new IllegalStateException("Cannot change whether this adapter has stable IDs while the adapter has registered observers.");
            }
            mHasStableIds = true;
            Integer[] menuItems = {R.string.launch, R.string.app_info};
            MenuAdapter adapter = new MenuAdapter(context, android.R.layout.simple_list_item_1, menuItems, context);
            menuAdapter = adapter;
            menuWidth = DialogFactory.measureContentWidth(context, adapter);
        }

        /**
         * Switching to another group, or to none, unticks the old group's apps and resets the
         * count; reselecting the same group keeps both. The bottom bar swaps to the group menu
         * while a group is selected, and in search mode the search bar is disabled and dimmed
         * meanwhile.
         */
        public static void setSelectedGroup(AppListAdapter adapter, AlbumFolder group) {
            AlbumFolder current = adapter.selectedGroup;
            if (current != null && !current.equals(group)) {
                for (MediaItem app : adapter.selectedGroup.getItems()) {
                    app.selected = false;
                }
            }
            if (group == null || !group.equals(adapter.selectedGroup)) {
                adapter.selectedCount = 0;
            }
            adapter.selectedGroup = group;
            MainActivity activity = adapter.mainActivity();
            if (group != null) {
                activity.bottomMainMenuLayout.setVisibility(View.GONE);
                activity.bottomGroupMenuLayout.setVisibility(View.VISIBLE);
                if (activity.searchMode) {
                    DialogFactory.setViewEnabled(activity.searchViewLayout, false);
                    activity.searchViewLayout.setAlpha(0.6F);
                }
            } else {
                activity.bottomMainMenuLayout.setVisibility(View.VISIBLE);
                activity.bottomGroupMenuLayout.setVisibility(View.GONE);
                if (activity.searchMode) {
                    DialogFactory.setViewEnabled(activity.searchViewLayout, true);
                    activity.searchViewLayout.setAlpha(1.0F);
                    activity.searchView.requestFocus();
                }
            }
            adapter.mObservable.notifyChanged();
        }

        /**
         * Returns the count as it was before adding one.
         */
        public static int incrementSelectedCount(AppListAdapter adapter) {
            return adapter.selectedCount++;
        }

        /**
         * Shows the count in the group menu bar.
         */
        public static void updateSelectedCountText(AppListAdapter adapter) {
            MainActivity activity = adapter.mainActivity();
            activity.selectedCountTextView.setText(activity.context.getString(R.string.ps_selected,
                    Integer.valueOf(adapter.selectedCount)));
        }

        /**
         * Flips all three flags of the app together, saves them, notifies, and stamps the
         * selection time if asked. The state is then copied to every entry with the same uid,
         * including apps inside collapsed groups. True only if an entry of a different package
         * with that uid changed.
         */
        public static boolean toggleNetBlocked(AppListAdapter adapter, MediaItem app, boolean updateSelectedTime) {
            boolean blocked = !app.netBlocked;
            app.netBlocked = blocked;
            app.wifiBlocked = blocked;
            app.mobileBlocked = blocked;
            MainActivity activity = adapter.mainActivity();
            boolean changed = false;
            activity.appsDatabase.setNetBlocked(false, app.uid, blocked);
            activity.notificationHelper.notifyAppChanged(app.uid);
            if (updateSelectedTime) {
                activity.appsDatabase.setSelectedLastTime(app.packageName, System.currentTimeMillis());
            }
            for (SelectionEntry item : adapter.items) {
                // Collapsed groups have no rows for their apps, so their item lists are updated
                // directly; apps of expanded groups are handled as their own rows.
                if (item.isFolder() && !item.expanded) {
                    for (MediaItem groupApp : item.getItems()) {
                        if (adapter.syncNetBlocked(app, groupApp, blocked)) {
                            changed = true;
                        }
                    }
                    continue;
                }
                if (item.isItem() && adapter.syncNetBlocked(app, item.item, blocked)) {
                    changed = true;
                }
            }
            return changed;
        }

        /**
         * Flips Wi-Fi only and recomputes the overall flag as Wi-Fi or mobile. Example: Wi-Fi off
         * to on with mobile unblocked gives netBlocked true. Sync and return value follow
         * toggleNetBlocked.
         */
        public static boolean toggleWifiBlocked(AppListAdapter adapter, MediaItem app, boolean updateSelectedTime) {
            boolean blocked = !app.wifiBlocked;
            app.wifiBlocked = blocked;
            boolean changed = false;
            boolean netBlocked = blocked || app.mobileBlocked;
            app.netBlocked = netBlocked;
            MainActivity activity = adapter.mainActivity();
            activity.appsDatabase.setWifiBlocked(false, app.uid, blocked, netBlocked);
            activity.notificationHelper.notifyAppChanged(app.uid);
            if (updateSelectedTime) {
                activity.appsDatabase.setSelectedLastTime(app.packageName, System.currentTimeMillis());
            }
            for (SelectionEntry item : adapter.items) {
                if (item.isFolder() && !item.expanded) {
                    for (MediaItem groupApp : item.getItems()) {
                        if (adapter.syncWifiBlocked(app, groupApp, blocked)) {
                            changed = true;
                        }
                    }
                    continue;
                }
                if (item.isItem() && adapter.syncWifiBlocked(app, item.item, blocked)) {
                    changed = true;
                }
            }
            return changed;
        }

        /**
         * Mobile counterpart of toggleWifiBlocked, with the overall flag as Wi-Fi or mobile.
         */
        public static boolean toggleMobileBlocked(AppListAdapter adapter, MediaItem app, boolean updateSelectedTime) {
            boolean blocked = !app.mobileBlocked;
            app.mobileBlocked = blocked;
            boolean changed = false;
            boolean netBlocked = app.wifiBlocked || blocked;
            app.netBlocked = netBlocked;
            MainActivity activity = adapter.mainActivity();
            activity.appsDatabase.setMobileBlocked(false, app.uid, blocked, netBlocked);
            activity.notificationHelper.notifyAppChanged(app.uid);
            if (updateSelectedTime) {
                activity.appsDatabase.setSelectedLastTime(app.packageName, System.currentTimeMillis());
            }
            for (SelectionEntry item : adapter.items) {
                if (item.isFolder() && !item.expanded) {
                    for (MediaItem groupApp : item.getItems()) {
                        if (adapter.syncMobileBlocked(app, groupApp, blocked)) {
                            changed = true;
                        }
                    }
                    continue;
                }
                if (item.isItem() && adapter.syncMobileBlocked(app, item.item, blocked)) {
                    changed = true;
                }
            }
            return changed;
        }

        /**
         * True when the checked count equals the group size; an empty group with count 0 counts as
         * all selected.
         */
        public static boolean isAllSelected(AppListAdapter adapter, AlbumFolder group) {
            return adapter.selectedCount == group.getItems().size();
        }

        /**
         * Copies the app's checked state to group members with the same uid, moving selectedCount
         * by one for each member that changed; returns whether any did.
         */
        public static boolean syncSelection(AppListAdapter adapter, MediaItem app, AlbumFolder group) {
            boolean changed = false;
            for (MediaItem groupApp : group.getItems()) {
                if (groupApp.uid == app.uid) {
                    if (groupApp.selected != app.selected) {
                        groupApp.selected = app.selected;
                        adapter.selectedCount = app.selected ? adapter.selectedCount + 1 : adapter.selectedCount - 1;
                        changed = true;
                    }
                }
            }
            return changed;
        }

        /**
         * Snapshots the group's four aggregate flags, recounts, and reports whether any flipped.
         * Does nothing while groups are hidden or group is null.
         */
        public static boolean refreshGroupBlockedStatus(AppListAdapter adapter, AlbumFolder group) {
            boolean changed = false;
            if (adapter.showAppGroups && group != null) {
                boolean netBlocked = group.isAllBlocked(false);
                boolean wifiBlocked = group.isAllWifiBlocked(false);
                boolean mobileBlocked = group.isAllMobileBlocked(false);
                boolean showingWarning = group.isAnyBlocked(false);
                group.updateCounts();
                if (netBlocked != group.isAllBlocked(false) || wifiBlocked != group.isAllWifiBlocked(false)
                        || mobileBlocked != group.isAllMobileBlocked(false) || showingWarning != group.isAnyBlocked(false)) {
                    changed = true;
                }
            }
            return changed;
        }

        /**
         * Ends a group expansion: unlocks controls and the scrollbar. If the group row is at or
         * below the last fully visible row, the list scrolls to the row after it so the first
         * inserted app comes into view; with no fully visible row the scroll always runs.
         */
        public static void onInsertFinished(AppListAdapter adapter, int position) {
            MainActivity activity = adapter.mainActivity();
            activity.setUiEnabled(true, false, false);
            activity.appsListView.setVerticalScrollBarEnabled(true);
            LinearLayoutManager manager = activity.layoutManager;
            // Searches the children from the last back to the first for one fully visible.
            View view = manager.findOneVisibleChild(manager.getChildCount() - 1, -1, true, false);
            if (position >= (view != null ? manager.getPosition(view) : -1)) {
                activity.appsListView.scrollToPosition(position + 1);
            }
        }

        /**
         * One step of a stepwise list update. Index 0 resets: closes group selection, reads
         * display flags, clears items and scrolls up unless keepPosition; an empty list stops
         * there. If the last visible position matches the previous step's, ListUpdateEndRunnable
         * finishes early; otherwise the position is stored and the next step or
         * ListUpdateDoneRunnable is posted.
         */
        public static void updateListStep(AppListAdapter adapter, String query, int index, ArrayList<SelectionEntry> list, boolean keepPosition, boolean notifyAllItems) {
            if (adapter.cleared) {
                Log.e("appdev_netblocker", "MainActivity:updateList: index=" + index + ": cleared");
            } else {
                MainActivity activity = adapter.mainActivity();
                if (index == 0) {
                    activity.closeGroupMenu();
                    adapter.showAppGroups = activity.preferences.isShowAppGroups();
                    adapter.blockPerNetworkType = activity.preferences.isBlockPerNetworkType();
                    // Display flags are refreshed even for an empty list, but the old items stay.
                    if (list == null || list.size() < 1) {
                        return;
                    }
                    adapter.query = query;
                    adapter.lastVisibleItemIndex = -1;
                    if (adapter.items != null) {
                        adapter.items.clear();
                    }
                    adapter.mObservable.notifyChanged();
                    activity.appsListView.setVisibility(View.VISIBLE);
                    activity.appsListView.setVerticalScrollBarEnabled(false);
                    if (!keepPosition) {
                        adapter.scrollToTop();
                    }
                }
                int lastVisible = activity.layoutManager.findLastVisibleItemPosition();
                Runnable runnable;
                if (adapter.lastVisibleItemIndex == lastVisible && lastVisible >= 0) {
                    Log.i("appdev_netblocker",
                            "AppListAdapter: updateList: LastVisibleItemIndex=" + adapter.lastVisibleItemIndex);
                    runnable = new ListUpdateEndRunnable(adapter, keepPosition, notifyAllItems, list);
                } else {
                    adapter.lastVisibleItemIndex = lastVisible;
                    if (index < list.size()) {
                        activity.appsListView.post(new ListUpdateStepRunnable(adapter, list, index, query, keepPosition, notifyAllItems));
                        return;
                    }
                    runnable = new ListUpdateDoneRunnable(adapter, keepPosition, notifyAllItems);
                }
                activity.appsListView.post(runnable);
            }
        }

        /**
         * Swaps the whole list in at once; a null or empty list hides the list view and keeps the
         * old items.
         */
        public static void updateList(AppListAdapter adapter, String query, ArrayList<SelectionEntry> list, boolean keepPosition, boolean notifyAllItems) {
            if (adapter.cleared) {
                Log.e("appdev_netblocker", "MainActivity:updateList: cleared");
            } else {
                MainActivity activity = adapter.mainActivity();
                activity.closeGroupMenu();
                adapter.showAppGroups = activity.preferences.isShowAppGroups();
                adapter.blockPerNetworkType = activity.preferences.isBlockPerNetworkType();
                if (list != null && list.size() >= 1) {
                    adapter.query = query;
                    activity.appsListView.setVisibility(View.VISIBLE);
                    adapter.items = list;
                    adapter.mObservable.notifyChanged();
                    // ListLoadedRunnable is posted to run after the new rows are laid out.
                    activity.appsListView.post(new ListLoadedRunnable(adapter));
                    if (!keepPosition) {
                        adapter.scrollToTop();
                    }
                } else {
                    activity.appsListView.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public int getItemCount() {
            if (items != null) {
                return items.size();
            }
            return 0;
        }

        /**
         * A group id joins the decimal folderId with the absolute hash of the name and parses the
         * digits: folderId 12 with hash -345 gives 12345. App rows use appId; ad rows and
         * positions past the end give -1.
         */
        @Override
        public long getItemId(int position) {
            long id = -1L;
            if (items != null && position < items.size()) {
                SelectionEntry item = items.get(position);
                if (item.isFolder()) {
                    AlbumFolder group = item.folder;
                    id = Long.parseLong("" + group.folderId + Math.abs(group.name.hashCode()));
                } else if (item.isItem()) {
                    id = item.item.appId;
                }
            }
            return id;
        }

        /**
         * The entry's kind is the view type: 1 group, 2 app, 3 ad; 0 past the end.
         */
        @Override
        public int getItemViewType(int position) {
            if (items != null && position < items.size()) {
                return items.get(position).kind;
            }
            return 0;
        }

        /**
         * Unknown view types throw.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View view = LayoutInflater.from(context).inflate(R.layout.group_list_item, parent, false);
                return new GroupItemHolder(view);
            }
            if (viewType == 2) {
                View view = LayoutInflater.from(context).inflate(R.layout.app_list_item, parent, false);
                return new AppItemHolder(view);
            }
            if (viewType != 3) {
                throw new ClassCastException("Unknown viewType " + viewType);
            }
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.ad_list_item, parent, false);
            return new AdViewController.NativeAdViewHolder(inflater, view);
        }

        /*
         * Fills a group, app or ad row from the item at position
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (items == null || position >= items.size()) {
                return;
            }
            final SelectionEntry item = items.get(position);
            if (holder instanceof GroupItemHolder) {
                final GroupItemHolder groupHolder = (GroupItemHolder) holder;
                final AlbumFolder group = item.folder;
                // True when this group is the one in selection mode.
                final boolean selecting = group.equals(selectedGroup);
                groupHolder.nameView.setText(getGroupTitle(group, selecting || item.expanded));
                // The icons show whether every app of the group is blocked.
                AppListAdapter.refreshGroupBlockedStatus(this, group);
                bindCheckIcons(groupHolder, group.isAllBlocked(false), group.isAllWifiBlocked(false), group.isAllMobileBlocked(false));
                if (groupHolder.progressBar != null) {
                    groupHolder.progressBar.setVisibility(View.GONE);
                }
                if (groupHolder.allCheckBox != null) {
                    groupHolder.allCheckBox.setVisibility(selecting ? View.VISIBLE : View.GONE);
                    // The all box shows only for the selected group and is ticked when every app
                    // is.
                    groupHolder.allCheckBox.setChecked(selecting && AppListAdapter.isAllSelected(this, group));
                    groupHolder.allCheckBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Selects every app of the group, or none when all were selected.
                            boolean select = !AppListAdapter.isAllSelected(AppListAdapter.this, group);
                            for (MediaItem app : group.getItems()) {
                                app.selected = select;
                            }
                            selectedCount = select ? group.getItems().size() : 0;
                            AppListAdapter.updateSelectedCountText(AppListAdapter.this);
                            mObservable.notifyChanged();
                        }
                    });
                }
                // A tap expands or collapses; a long press starts selection mode for this group.
                groupHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleGroup(item);
                    }
                });
                groupHolder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        AppListAdapter.setSelectedGroup(AppListAdapter.this, group);
                        AppListAdapter.updateSelectedCountText(AppListAdapter.this);
                        return true;
                    }
                });
            } else if (holder instanceof AppItemHolder) {
                final AppItemHolder appHolder = (AppItemHolder) holder;
                final MediaItem app = item.item;
                appHolder.nameView.setText(app.name);
                if (appHolder.noteView != null) {
                    appHolder.noteView.setText(app.summary);
                }
                if (appHolder.iconView != null) {
                    // Icons are loaded on first bind and cached on the item.
                    if (app.icon == null) {
                        app.icon = FeatureUtils.getAppIcon(context, app.packageName, false);
                    }
                    appHolder.iconView.setImageDrawable(app.icon);
                }
                bindCheckIcons(appHolder, app.netBlocked, app.wifiBlocked, app.mobileBlocked);
                // Each toggle listener gets the row's item and holder so it can update them.
                appHolder.netCheckLayout.setOnClickListener(new InternetToggleListener(this, app, item, appHolder));
                appHolder.wifiCheckLayout.setOnClickListener(new WifiToggleListener(this, app, item, appHolder));
                appHolder.mobileCheckLayout.setOnClickListener(new MobileToggleListener(this, app, item, appHolder));
                // While a group is selected its apps can be checked. Rows of other groups pass
                // the tap on to the row.
                boolean selecting = selectedGroup != null && selectedGroup.equals(item.folder);
                if (appHolder.checkBox != null) {
                    appHolder.checkBox.setClickable(false);
                    appHolder.checkBox.setChecked(selecting && app.selected);
                }
                if (appHolder.checkLayout != null) {
                    // The check column shows in any group selection; AppToggleListener is told
                    // whether this row belongs to the selected group.
                    appHolder.checkLayout.setVisibility(selectedGroup != null ? View.VISIBLE : View.GONE);
                    appHolder.checkLayout.setOnClickListener(new AppToggleListener(this, selecting, app, appHolder, item));
                }
                appHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A row tap opens the Launch/App info popup for the package.
                        DialogFactory.showPopupList(context, (MenuAdapter) menuAdapter, menuWidth, v, app.packageName, null);
                    }
                });
            } else if (holder instanceof AdViewController.NativeAdViewHolder) {
                // Ad rows are filled by the controller.
                adViewController.bind(context, (AdViewController.NativeAdViewHolder) holder);
            }
        }

        /*
         * Paints the three check icons: an icon is off and selected (blocked tint) when blocked
         */
        public final void bindCheckIcons(BaseItemHolder holder, boolean netBlocked, boolean wifiBlocked, boolean mobileBlocked) {
            // Blocked apps get the blocked name colour; each icon shows its off form and is
            // selected when blocked, which the tint list in BaseItemHolder draws with the blocked
            // tint.
            holder.nameView.setTextColor(DialogFactory.getThemeColor(context, netBlocked
                    ? R.attr.list_view_item_1st_line_blocked_text_color : R.attr.list_view_item_1st_line_text_color));
            holder.netCheckView.setImageDrawable(context.getDrawable(netBlocked ? R.drawable.ic_internet_off : R.drawable.ic_internet_on));
            holder.netCheckView.setSelected(netBlocked);
            holder.wifiCheckView.setImageDrawable(context.getDrawable(wifiBlocked ? R.drawable.ic_wifi_off : R.drawable.ic_wifi_on));
            holder.wifiCheckView.setSelected(wifiBlocked);
            holder.mobileCheckView.setImageDrawable(context.getDrawable(mobileBlocked ? R.drawable.ic_mobile_off : R.drawable.ic_mobile_on));
            holder.mobileCheckView.setSelected(mobileBlocked);
            // One internet icon, or a Wi-Fi and a mobile icon when blocking per network type.
            if (holder.netCheckLayout != null) {
                holder.netCheckLayout.setVisibility(blockPerNetworkType ? View.GONE : View.VISIBLE);
            }
            if (holder.wifiCheckLayout != null) {
                holder.wifiCheckLayout.setVisibility(blockPerNetworkType ? View.VISIBLE : View.GONE);
            }
            if (holder.mobileCheckLayout != null) {
                holder.mobileCheckLayout.setVisibility(blockPerNetworkType ? View.VISIBLE : View.GONE);
            }
        }

        /*
         * Expands a group through insertGroupItems, or collapses it by removing the rows below it
         */
        public final void toggleGroup(SelectionEntry groupItem) {
            // The expanded state is saved to the groups database before the rows change.
            if (items == null) {
                return;
            }
            int position = items.indexOf(groupItem);
            if (position < 0) {
                return;
            }
            AlbumFolder group = groupItem.folder;
            boolean expand = !groupItem.expanded;
            groupItem.expanded = expand;
            group.expanded = expand;
            groupsDatabase.updateGroup(group);
            if (expand) {
                insertGroupItems(position, position + 1, 0, groupItem.getItems(), group);
                return;
            }
            // The rows up to the next group are this group's apps, and maybe the ad row.
            boolean adRemoved = false;
            while (position + 1 < items.size() && !items.get(position + 1).isFolder()) {
                if (!items.remove(position + 1).isItem()) {
                    adRemoved = true;
                }
            }
            mObservable.notifyChanged();
            // If the ad row was removed, the group loses its ad marker and a new ad row is placed
            // with reset and an insert notice.
            if (adRemoved) {
                group.hasAdBelow = false;
                addAdItem(true, true);
            }
        }

        /*
         * Inserts the apps of a group one by one below the group item
         */
        public final void insertGroupItems(final int groupPosition, final int insertIndex, final int appIndex, final ArrayList<MediaItem> apps, final AlbumFolder group) {
            // Recurses by posting: each call inserts one app row and schedules the next, keeping
            // controls locked until the end. Rows more than two past the last visible one go to
            // GroupInsertStepRunnable; example: last visible 10 and insertIndex 13 gives 11 > 10.
            // After the last app the ad row is placed and onInsertFinished runs in a later post.
            if (appIndex == 0) {
                setUiEnabled(false, false, false);
                appsListView.setVerticalScrollBarEnabled(false);
            }
            if (appIndex < apps.size()) {
                if (insertIndex - 2 > layoutManager.findLastVisibleItemPosition()) {
                    appsListView.post(new GroupInsertStepRunnable(this, insertIndex, appIndex, apps, group, groupPosition));
                    return;
                }
                appsListView.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<SelectionEntry> list = AppListAdapter.this.items;
                        // Stops if the adapter's items were released.
                        if (list != null) {
                            list.add(insertIndex, new SelectionEntry(apps.get(appIndex), group));
                            AppListAdapter.this.mObservable.notifyChanged();
                            AppListAdapter.this.insertGroupItems(groupPosition, insertIndex + 1, appIndex + 1, apps, group);
                        }
                    }
                });
            } else {
                addAdItem(false, true);
                appsListView.post(new Runnable() {
                    @Override
                    public void run() {
                        AppListAdapter.onInsertFinished(AppListAdapter.this, groupPosition);
                    }
                });
            }
        }

        /**
         * Places one ad row if none is present (reset forgets an earlier one) and ads are allowed.
         * Normal order puts it at the first app row; reversed order puts it right after the
         * nearest app row at or above the last visible position. A group row just before it gets
         * hasAdBelow.
         */
        public final void addAdItem(boolean reset, boolean notifyInserted) {
            int index = 0;
            if (reset) {
                hasAdItem = false;
            }
            if (hasAdItem) {
                return;
            }
            if (!AdUtils.shouldShowAds(context, preferences)) {
                return;
            }
            boolean reversed = MainActivity.isListReversed(MainActivity.this);
            int position = -1;
            if (reversed) {
                int lastVisible = layoutManager.findLastVisibleItemPosition();
                if (lastVisible >= 0 && lastVisible < items.size()) {
                    if (items.get(lastVisible).isFolder()) {
                        // move up to the nearest app item
                        while (--lastVisible >= 0 && !items.get(lastVisible).isItem()) {
                        }
                    }
                    if (lastVisible >= 0) {
                        position = lastVisible + 1;
                    }
                }
            } else {
                // Example: [group, group, app, ...] gives index 2; an app at 0 keeps index 0.
                if (items.get(0).isFolder()) {
                    do {
                        index++;
                    } while (index < items.size() && !items.get(index).isItem());
                }
                if (index < items.size()) {
                    position = index;
                }
            }
            if (position >= 0) {
                if (position > 0) {
                    int previous = position - 1;
                    if (items.get(previous).folder != null) {
                        items.get(previous).folder.hasAdBelow = true;
                    }
                }
                hasAdItem = true;
                items.add(position, new SelectionEntry());
                if (notifyInserted) {
                    notifyItemInserted(position);
                }
            }
        }

        /**
         * Example: a group named Work with 3 apps gives "Work (3)", with the name bold when bold
         * is true.
         */
        public final CharSequence getGroupTitle(AlbumFolder group, boolean bold) {
            if (bold) {
                return Html.fromHtml("<b>" + group.getName() + "</b> (" + group.getItems().size() + ")");
            }
            return group.getName() + " (" + group.getItems().size() + ")";
        }

        public final void scrollToTop() {
            appsListView.scrollToPosition(0);
        }

        /**
         * Copies the mobile and overall flags to a target with the same uid; true only when the
         * target is a different package.
         */
        public final boolean syncMobileBlocked(MediaItem source, MediaItem target, boolean mobileBlocked) {
            if (target.uid == source.uid) {
                target.netBlocked = source.netBlocked;
                target.mobileBlocked = mobileBlocked;
                if (!target.packageName.equals(source.packageName)) {
                    return true;
                }
            }
            return false;
        }

        public final boolean syncWifiBlocked(MediaItem source, MediaItem target, boolean wifiBlocked) {
            if (target.uid == source.uid) {
                target.netBlocked = source.netBlocked;
                target.wifiBlocked = wifiBlocked;
                if (!target.packageName.equals(source.packageName)) {
                    return true;
                }
            }
            return false;
        }

        public final boolean syncNetBlocked(MediaItem source, MediaItem target, boolean netBlocked) {
            if (target.uid == source.uid) {
                target.netBlocked = netBlocked;
                target.wifiBlocked = netBlocked;
                target.mobileBlocked = netBlocked;
                if (!target.packageName.equals(source.packageName)) {
                    return true;
                }
            }
            return false;
        }

        private MainActivity mainActivity() {
            return MainActivity.this;
        }

        public class AppItemHolder extends BaseItemHolder {
            public AppItemHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Adds the group row's progress bar and all-apps box.
         */
        public class GroupItemHolder extends BaseItemHolder {
            public final View progressBar;
            public final CheckBox allCheckBox;

            public GroupItemHolder(View itemView) {
                super(itemView);
                progressBar = itemView.findViewById(R.id.item_progress_bar);
                allCheckBox = itemView.findViewById(R.id.all_check_box);
            }
        }

        /**
         * Looks up every row view once; views a layout lacks stay null, and bind code checks the
         * optional ones. The three check icons share one tint list: selected draws the blocked
         * tint, not selected the unblocked tint.
         */
        public class BaseItemHolder extends RecyclerView.ViewHolder {
            public final LinearLayout itemLayout;
            public final View topDivider;
            public final CheckBox checkBox;
            public final View checkLayout;
            public final ImageView iconView;
            public final View iconLayout;
            public final TextView nameView;
            public final TextView noteView;
            public final ImageView netCheckView;
            public final LinearLayout netCheckLayout;
            public final ImageView wifiCheckView;
            public final LinearLayout wifiCheckLayout;
            public final ImageView mobileCheckView;
            public final LinearLayout mobileCheckLayout;

            public BaseItemHolder(View itemView) {
                super(itemView);
                itemLayout = itemView.findViewById(R.id.item_layout);
                topDivider = itemView.findViewById(R.id.item_top_divider);
                checkBox = itemView.findViewById(R.id.item_check_box);
                checkLayout = itemView.findViewById(R.id.item_check_layout);
                iconView = itemView.findViewById(R.id.item_icon_iv);
                iconLayout = itemView.findViewById(R.id.item_icon_layout);
                nameView = itemView.findViewById(R.id.item_name_tv);
                noteView = itemView.findViewById(R.id.item_note_tv);
                netCheckView = itemView.findViewById(R.id.item_net_check_iv);
                netCheckLayout = itemView.findViewById(R.id.item_net_check_layout);
                wifiCheckView = itemView.findViewById(R.id.item_wifi_check_iv);
                wifiCheckLayout = itemView.findViewById(R.id.item_wifi_check_layout);
                mobileCheckView = itemView.findViewById(R.id.item_mobile_check_iv);
                mobileCheckLayout = itemView.findViewById(R.id.item_mobile_check_layout);
                int[][] states = {{android.R.attr.state_selected}, {-android.R.attr.state_selected}};
                int[] colors = {DialogFactory.getThemeColor(context, R.attr.list_view_item_blocked_tint_color),
                        DialogFactory.getThemeColor(context, R.attr.list_view_item_unblocked_tint_color)};
                ColorStateList colorStateList = new ColorStateList(states, colors);
                netCheckView.setImageTintList(colorStateList);
                wifiCheckView.setImageTintList(colorStateList);
                mobileCheckView.setImageTintList(colorStateList);
            }
        }
    }
}
