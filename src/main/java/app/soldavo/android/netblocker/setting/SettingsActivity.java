/*
 * Builds the settings screen of a VPN-based network blocker and keeps it in step with the values
 * held in PreferenceStore. onCreate wires each row: a tap reads the stored flag, and paid features
 * are either enabled, offered through a buy-or-trial dialog, or sent straight to purchase once the
 * free trial has expired. A ContentObserver on the preference URI mirrors outside changes back
 * into the switches. Billing runs through BillingManager, which reports through onProductDetails
 * and onQueryFailed and shares skuDetailsList and productsLoaded with startPurchase. Settings that
 * change how the VPN runs end in reconnectVpnAfterPurchase, and onResume refreshes system-backed
 * switches and the free-trial text.
 */
package app.soldavo.android.netblocker.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import ads.AdUtils;
import app.ads.ui.BannerAdManager;
import ads.RewardedAdManager;
import app.gallery.MediaItem;
import app.gallery.SelectionEntry;
import app.gallery.SummaryEntry;
import app.prefs.AppsProviderContract;
import app.prefs.DialogFactory;
import app.prefs.FeatureUtils;
import app.prefs.NotificationHelper;
import app.prefs.PreferenceStore;
import app.prefs.ProgressDismissTask;
import app.prefs.ProgressHelper;
import app.soldavo.android.netblocker.R;
import app.soldavo.android.netblocker.appwidget.XWidgetProvider;
import app.soldavo.android.netblocker.billing.BillingManager;
import app.soldavo.android.netblocker.quicksetting.XTileService;
import app.soldavo.android.netblocker.vpn.XVpnService;

import profile.ProfileManager;
import scheduler.BlockSchedulerManager;
import scheduler.ScheduleDialogController;
import scheduleui.ScheduleAddRangeListener;
import scheduleui.ScheduleRangeDialog;
import scheduleui.ScheduleSaveListener;
import schedule.ScheduleEntry;
import schedule.ScheduleRange;

import com.android.billingclient.api.SkuDetails;

import androidx.appcompat.app.AppCompatActivity;

import m1.o_2;

import m2.rc0;

import settings.actions.ApplyProfileRunnable;
import settings.actions.CancelListener;
import settings.actions.DisableHideAdsListener;
import settings.actions.DismissAfterClickListener;
import settings.actions.DismissAfterClickWrapper;
import settings.actions.HideAdsPurchaseListener;
import settings.actions.NegativeClickListener;
import settings.actions.ProfileResultListener;
import settings.actions.StartVpnClickListener;
import settings.actions.WatchAdHideAdsListener;

import main.BuilderErrorLogger;
import main.ErrorLogger;

import usagestats.UsageStatsCancelListener;
import usagestats.UsageStatsHelper;
import usagestats.UsageStatsSettingsListener;

import applist.AppListManager;

import group.GroupManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The class uses the plain android.widget.Switch for every toggle, so this lint check, which
 * recommends the compat or Material switch, is suppressed for the whole class.
 */
@SuppressLint("UseSwitchCompatOrMaterialCode")
public class SettingsActivity extends AppCompatActivity implements BillingManager.ProductListener, RewardedAdManager.AdHost {
    /**
     * Every log line from this class uses this tag. Most messages add LOG_PREFIX so they can be
     * filtered from other classes logging under the same tag.
     */
    private static final String TAG = "example_netblocker";
    private static final String LOG_PREFIX = "SettingsActivity: ";
    public static final int zero = 0;

    /**
     * Created before setTheme in onCreate because the theme choice reads it. Nearly every click
     * handler, the observer and updateFreeTrialInfo read and write settings through this one
     * instance.
     */
    public PreferenceStore settingsStore;
    /**
     * Read from the "caller_id" extra and set to -1 when the extra is missing. Only the value 1
     * has an effect, which is to scroll the settings list to its bottom after layout.
     */
    public int callerId;
    /**
     * Holds this activity itself. It is used as the Context for dialogs, toasts, services and the
     * content resolver.
     */
    public Context context;
    public ProfileManager profileManager;
    public BlockSchedulerManager blockSchedulerManager;
    public GroupManager groupManager;
    public AppListManager appListManager;
    public UsageStatsHelper usageStatsHelper;
    /**
     * Each dialog is kept in a field for two reasons. Click handlers check isShowing() so a second
     * tap does not stack a duplicate dialog, and onDestroy can dismiss whatever is still open.
     */
    public AlertDialog vpnConnectionDialog, alwaysOnDialog, batteryOptimizationDialog, purchaseSuggestionDialog;
    public ProgressHelper progressHelper;
    /**
     * permissionDialog is reassigned by the usage-stats prompt, the overlay-permission request and
     * the app-selection list. Only the most recently assigned dialog is dismissed in onDestroy.
     */
    public AlertDialog hideAdsDialog, permissionDialog;
    public BannerAdManager adHelper;
    public Switch alwaysOnSwitch;
    public Switch ignoreBatteryOptimizationSwitch;
    public Switch autoBlockNewAppsSwitch;
    public TextView autoBlockNewAppsLabel;
    public Switch viewBlockedDataUsageSwitch;
    public TextView viewBlockedDataUsageLabel;
    public Switch blockPerNetworkTypeSwitch;
    public TextView blockPerNetworkTypeLabel;
    public Switch blockSchedulerSwitch;
    public TextView blockSchedulerLabel;
    public Switch profilesSwitch;
    public TextView profilesLabel;
    public Switch lightModeSwitch;
    public TextView lightModeLabel;
    public Switch quickSettingsSwitch;
    public TextView quickSettingsLabel;
    public Switch profilesWidgetSwitch;
    public TextView profilesWidgetLabel;
    public Switch createGroupSwitch;
    public TextView createGroupLabel;
    public Switch showAdsSwitch;
    public Switch appMonitorSwitch;
    public TextView freeTrialDescription, freeTrialInfo;
    public View blockPerNetworkTypePreview;
    /**
     * Both values come from intent extras. When featureSku is non-empty, onCreate starts a
     * purchase for it, and featureName is used in the "purchasing for" toast.
     */
    public String featureSku, featureName;
    public BillingManager billingHelper;
    /**
     * Written by billing callbacks and by initBillingHelper and stopBillingHelper, and read in
     * launchPurchase. It is volatile so a write from another thread is visible. A null value means
     * no product list is available.
     */
    public volatile List<SkuDetails> skuDetailsList;
    /**
     * Set true once any billing attempt has finished, including failure (onQueryFailed, a failed
     * init, stopBillingHelper). So true does not imply that skuDetailsList is non-null.
     * startPurchase uses it to choose between launching directly and starting a background task.
     */
    public volatile boolean productsLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setTheme is called after super.onCreate but before setContentView. The theme must be in
        // place before the layout is inflated, or the views would be styled with the manifest
        // theme.
        super.onCreate(savedInstanceState);
        Log.d(TAG, "SettingsActivity: onCreate");
        settingsStore = new PreferenceStore(this);
        // The theme follows the stored light-mode flag. When that preference changes, the observer
        // recreates the activity, and this choice is made again with the new value.
        setTheme(settingsStore.isLightMode() ? R.style.AppThemeLight : R.style.AppThemeDark);
        setContentView(R.layout.activity_settings);

        context = this;
        progressHelper = new ProgressHelper(this);
        profileManager = new ProfileManager(context);
        blockSchedulerManager = new BlockSchedulerManager(context);
        // The group manager is built with two null arguments. Here it is used only for the
        // create-group dialog, disableGroups and dismissDialogs.
        groupManager = new GroupManager(context, null, null);
        appListManager = new AppListManager(context);
        usageStatsHelper = new UsageStatsHelper(context);
        // Without an intent the defaults stay in place: callerId is 0 and both strings are null,
        // so no scroll and no auto-purchase happen. With an intent that lacks the extras, callerId
        // becomes -1 and the strings are null.
        if (getIntent() != null) {
            callerId = getIntent().getIntExtra("caller_id", -1);
            featureSku = getIntent().getStringExtra("feature_sku");
            featureName = getIntent().getStringExtra("feature_name");
        }

        findViewById(R.id.action_bar_back_btn_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        alwaysOnSwitch = (Switch) findViewById(R.id.always_on_mode_switch);
        LinearLayout alwaysOnModeLayout = (LinearLayout) findViewById(R.id.always_on_mode_layout);
        alwaysOnModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // prepareVpn returns an Object. Only an Intent result means the system still needs
                // the user's VPN consent. An Integer, or any other type, is treated as "already
                // prepared", and the always-on dialog opens directly.
                Object requestResult = XVpnService.prepareVpn(SettingsActivity.this);
                Intent intent = (requestResult instanceof Integer) ? null : ((requestResult instanceof Intent) ? (Intent) requestResult : null);
                if (intent == null) {
                    showAlwaysOnDialog();
                } else if (vpnConnectionDialog == null || !vpnConnectionDialog.isShowing()) {
                    vpnConnectionDialog = new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.vpn_connection_request))
                            .setCancelable(false)
                            .setMessage(context.getString(R.string.request_vpn_permission_dialog_message))
                            .setOnCancelListener(new CancelListener(SettingsActivity.this))
                            .setPositiveButton(context.getResources().getString(R.string.ok),
                                    new StartVpnClickListener(SettingsActivity.this, intent))
                            .setNegativeButton(context.getResources().getString(R.string.cancel),
                                    new NegativeClickListener(SettingsActivity.this))
                            .create();
                    vpnConnectionDialog.show();
                }
            }
        });
        // When the always-on state cannot be read on this device, the switch is hidden but the row
        // stays tappable. onResume updates the switch only when detection is possible.
        if (!FeatureUtils.canDetectAlwaysOnVpn()) {
            alwaysOnSwitch.setVisibility(View.GONE);
        }
        // The row is shown only where always-on VPN is supported. The result is kept in a local
        // because it also decides how the recommended section and its divider look below.
        boolean isSupportedAlwaysOn = FeatureUtils.isAlwaysOnSupported();
        if (isSupportedAlwaysOn) {
            alwaysOnModeLayout.setVisibility(View.VISIBLE);
        } else {
            alwaysOnModeLayout.setVisibility(View.GONE);
        }

        ignoreBatteryOptimizationSwitch = (Switch) findViewById(R.id.ignore_battery_optimization_switch);
        LinearLayout ignoreBatteryOptimizationLayout = (LinearLayout) findViewById(R.id.ignore_battery_optimization_layout);
        ignoreBatteryOptimizationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Support is checked again at click time. On unsupported devices the row is
                // already gone, so in practice this only matters if the row is made visible
                // elsewhere.
                if (FeatureUtils.isBatteryOptimizationSupported()) {
                    if (batteryOptimizationDialog == null || !batteryOptimizationDialog.isShowing()) {
                        batteryOptimizationDialog = DialogFactory.showBatteryOptimizationDialog(context);
                    }
                }
            }
        });
        boolean isSupportedBatteryIgnoring = FeatureUtils.isBatteryOptimizationSupported();
        if (isSupportedBatteryIgnoring) {
            ignoreBatteryOptimizationLayout.setVisibility(View.VISIBLE);
        } else {
            ignoreBatteryOptimizationLayout.setVisibility(View.GONE);
        }
        // The recommended section holds two rows separated by a divider. With neither row
        // supported, the whole section is hidden. With exactly one supported, only the divider is
        // hidden. For example, always-on supported and battery ignoring unsupported leaves one row
        // and no divider.
        if (!isSupportedAlwaysOn && !isSupportedBatteryIgnoring) {
            findViewById(R.id.recommended_menu_layout).setVisibility(View.GONE);
        } else if (!isSupportedAlwaysOn || !isSupportedBatteryIgnoring) {
            findViewById(R.id.recommended_menu_divider).setVisibility(View.GONE);
        }

        autoBlockNewAppsSwitch = (Switch) findViewById(R.id.auto_block_new_apps_switch);
        autoBlockNewAppsLabel = (TextView) findViewById(R.id.auto_block_new_apps_3rd_tv);
        // The switch starts from the stored flag. The "3rd" label shows the free-trial or
        // paid-feature suffix and is visible only while the feature is unpurchased. Its text is
        // filled in later by updateFreeTrialInfo, which skips hidden labels.
        autoBlockNewAppsSwitch.setChecked(settingsStore.isAutoBlockNewApps());
        if (settingsStore.isPurchasedAutoBlockNewApps()) {
            autoBlockNewAppsLabel.setVisibility(View.GONE);
        } else {
            autoBlockNewAppsLabel.setVisibility(View.VISIBLE);
        }
        // Every feature label gets the same 0.8 alpha, which dims the suffix against the row
        // title.
        autoBlockNewAppsLabel.setAlpha(0.8f);

        View autoBlockNewAppsLayout = findViewById(R.id.auto_block_new_apps_layout);
        // Turning the feature off is always allowed. Turning it on works directly when purchased.
        // Otherwise it either goes straight to purchase of featureSkus index 0 when the trial has
        // expired, or shows the buy-or-trial dialog, whose trial button enables the feature
        // without buying.
        autoBlockNewAppsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!settingsStore.isAutoBlockNewApps()) {
                    if (!settingsStore.isPurchasedAutoBlockNewApps()) {
                        if (settingsStore.isFreeTrialExpired()) {
                            startPurchase(BillingManager.featureSkus.get(0), context.getString(R.string.auto_block_new_apps));
                        } else {
                            // In showPurchaseDialog the first listener backs the Buy button and
                            // the second backs the Free trial button. So the first always starts
                            // the purchase and the second turns the feature on for the trial.
                            showPurchaseDialog(SettingsActivity.this, R.string.auto_block_new_apps,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startPurchase(BillingManager.featureSkus.get(0), context.getString(R.string.auto_block_new_apps));
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The store is written first and the switch updated
                                            // after. The observer's case for this key compares
                                            // against the switch and skips a redundant setChecked
                                            // when both already agree.
                                            settingsStore.setAutoBlockNewApps(true);
                                            autoBlockNewAppsSwitch.setChecked(true);
                                        }
                                    });
                        }
                    } else {
                        settingsStore.setAutoBlockNewApps(true);
                        autoBlockNewAppsSwitch.setChecked(true);
                    }
                } else {
                    settingsStore.setAutoBlockNewApps(false);
                    autoBlockNewAppsSwitch.setChecked(false);
                }
            }
        });

        // The same purchase pattern as auto-block, with featureSkus index 1. Each path that
        // changes the flag, including turning it off, ends in reconnectVpnAfterPurchase. That call
        // restarts the VPN only when it is on or starting, so the new setting reaches the running
        // connection.
        viewBlockedDataUsageSwitch = (Switch) findViewById(R.id.view_blocked_data_usage_switch);
        viewBlockedDataUsageLabel = (TextView) findViewById(R.id.view_blocked_data_usage_3rd_tv);
        viewBlockedDataUsageSwitch.setChecked(settingsStore.isViewBlockedDataUsage());
        if (settingsStore.isPurchasedViewBlockedDataUsage()) {
            viewBlockedDataUsageLabel.setVisibility(View.GONE);
        } else {
            viewBlockedDataUsageLabel.setVisibility(View.VISIBLE);
        }
        viewBlockedDataUsageLabel.setAlpha(0.8f);

        View viewBlockedDataUsageLayout = findViewById(R.id.view_blocked_data_usage_layout);
        viewBlockedDataUsageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!settingsStore.isViewBlockedDataUsage()) {
                    boolean isPurchasedViewBlockedDataUsage = settingsStore.isPurchasedViewBlockedDataUsage();
                    if (!isPurchasedViewBlockedDataUsage) {
                        if (settingsStore.isFreeTrialExpired()) {
                            startPurchase(BillingManager.featureSkus.get(1), context.getString(R.string.view_blocked_data_usage));
                        } else {
                            showPurchaseDialog(SettingsActivity.this, R.string.view_blocked_data_usage,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startPurchase(BillingManager.featureSkus.get(1), context.getString(R.string.view_blocked_data_usage));
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            settingsStore.setViewBlockedDataUsage(true);
                                            viewBlockedDataUsageSwitch.setChecked(true);
                                            reconnectVpnAfterPurchase();
                                        }
                                    });
                        }
                    } else {
                        settingsStore.setViewBlockedDataUsage(true);
                        viewBlockedDataUsageSwitch.setChecked(true);
                        reconnectVpnAfterPurchase();
                    }
                } else {
                    settingsStore.setViewBlockedDataUsage(false);
                    viewBlockedDataUsageSwitch.setChecked(false);
                    reconnectVpnAfterPurchase();
                }
            }
        });

        // The preview layout goes with the label and is shown only while the feature is
        // unpurchased. updateFreeTrialInfo later narrows this further and hides the preview during
        // an active trial.
        blockPerNetworkTypeSwitch = (Switch) findViewById(R.id.block_per_network_type_switch);
        blockPerNetworkTypeLabel = (TextView) findViewById(R.id.block_per_network_type_3rd_tv);
        blockPerNetworkTypePreview = findViewById(R.id.block_per_network_type_preview_layout);
        blockPerNetworkTypeSwitch.setChecked(settingsStore.isBlockPerNetworkType());
        if (settingsStore.isPurchasedBlockPerNetworkType()) {
            blockPerNetworkTypeLabel.setVisibility(View.GONE);
            blockPerNetworkTypePreview.setVisibility(View.GONE);
        } else {
            blockPerNetworkTypeLabel.setVisibility(View.VISIBLE);
            blockPerNetworkTypePreview.setVisibility(View.VISIBLE);
        }
        blockPerNetworkTypeLabel.setAlpha(0.8f);


        View blockPerNetworkTypeLayout = findViewById(R.id.block_per_network_type_layout);
        // The same purchase pattern with featureSkus index 2. Every change reconnects a running
        // VPN, as with blocked data usage.
        blockPerNetworkTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!settingsStore.isBlockPerNetworkType()) {
                    if (!settingsStore.isPurchasedBlockPerNetworkType()) {
                        if (settingsStore.isFreeTrialExpired()) {
                            startPurchase(BillingManager.featureSkus.get(2), context.getString(R.string.block_per_network_type));
                        } else {
                            showPurchaseDialog(SettingsActivity.this, R.string.block_per_network_type,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startPurchase(BillingManager.featureSkus.get(2), context.getString(R.string.block_per_network_type));
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            settingsStore.setBlockPerNetworkType(true);
                                            blockPerNetworkTypeSwitch.setChecked(true);
                                            reconnectVpnAfterPurchase();
                                        }
                                    });
                        }
                    } else {
                        settingsStore.setBlockPerNetworkType(true);
                        blockPerNetworkTypeSwitch.setChecked(true);
                        reconnectVpnAfterPurchase();
                    }
                } else {
                    settingsStore.setBlockPerNetworkType(false);
                    blockPerNetworkTypeSwitch.setChecked(false);
                    reconnectVpnAfterPurchase();
                }
            }
        });

        // The scheduler switch mirrors the stored flag. Unlike the other features, enabling it can
        // fail, because it depends on the outcome of updateBlockScheduler.
        blockSchedulerSwitch = (Switch) findViewById(R.id.block_scheduler_switch);
        blockSchedulerLabel = (TextView) findViewById(R.id.block_scheduler_3rd_tv);
        blockSchedulerSwitch.setChecked(settingsStore.isBlockScheduler());
        blockSchedulerLabel.setAlpha(0.8f);
        if (settingsStore.isPurchasedBlockScheduler()) {
            blockSchedulerLabel.setVisibility(View.GONE);
        } else {
            blockSchedulerLabel.setVisibility(View.VISIBLE);
        }

        View blockSchedulerSwitchLayout = findViewById(R.id.block_scheduler_switch_layout);
        // Enabling goes through updateBlockScheduler first. The flag and switch turn on only if it
        // returns true, that is, if at least one alarm was set. Disabling ignores its result:
        // alarms are cancelled and the flag cleared. The purchase path uses featureSkus index 7.
        blockSchedulerSwitchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!settingsStore.isBlockScheduler()) {
                    if (!settingsStore.isPurchasedBlockScheduler()) {
                        if (settingsStore.isFreeTrialExpired()) {
                            startPurchase(BillingManager.featureSkus.get(7), context.getString(R.string.block_scheduler));
                        } else {
                            showPurchaseDialog(SettingsActivity.this, R.string.block_scheduler,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startPurchase(BillingManager.featureSkus.get(7), context.getString(R.string.block_scheduler));
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (updateBlockScheduler(SettingsActivity.this, true)) {
                                                settingsStore.setBlockScheduler(true);
                                                blockSchedulerSwitch.setChecked(true);
                                            }
                                        }
                                    });
                        }
                    } else {
                        if (updateBlockScheduler(SettingsActivity.this, true)) {
                            settingsStore.setBlockScheduler(true);
                            blockSchedulerSwitch.setChecked(true);
                        }
                    }
                } else {
                    updateBlockScheduler(SettingsActivity.this, false);
                    settingsStore.setBlockScheduler(false);
                    blockSchedulerSwitch.setChecked(false);
                }
            }
        });

        // This separate row edits the time ranges. The dialog and its adapter are stored on the
        // shared rangeDialog object, so updateBlockScheduler and onDestroy see the same instance.
        View blockSchedulerLayout = findViewById(R.id.block_scheduler_layout);
        blockSchedulerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScheduleRangeDialog rangeDialog = blockSchedulerManager.rangeDialog;
                ScheduleDialogController dialogController = new ScheduleDialogController(blockSchedulerManager);
                // A dialog is built only when none is currently showing. This also covers a dialog
                // left over from an earlier open that has since been dismissed.
                if (rangeDialog.dialog == null || !rangeDialog.dialog.isShowing()) {
                    ArrayList<ScheduleRange> ranges = rangeDialog.rangeStore.getRanges();
                    // Always offer at least one range to edit
                    if (ranges.size() < 1) {
                        // The placeholder range is added to the same list object that the adapter
                        // receives. A new user therefore sees one editable row rather than an
                        // empty list.
                        ranges.add(new ScheduleRange());
                    }
                    rangeDialog.adapter = new ScheduleRangeDialog.RangeAdapter(SettingsActivity.this,
                            R.layout.block_scheduler_range_item, ranges, null);
                    // Both buttons are created with null listeners. Their real listeners are
                    // attached after show(), because AlertDialog creates button views only once
                    // shown, and a listener set directly on the button replaces the default
                    // dismiss-on-click. Add range and Save can therefore act without closing the
                    // dialog.
                    rangeDialog.dialog = new AlertDialog.Builder(SettingsActivity.this)
                            .setTitle(getString(R.string.blocking_time_ranges))
                            .setAdapter(rangeDialog.adapter, null)
                            .setPositiveButton(R.string.save, null)
                            .setNeutralButton(R.string.add_range, null)
                            .create();
                    rangeDialog.dialog.show();
                    // Button styling is applied after show() for the same reason: the buttons do
                    // not exist before then.
                    DialogFactory.applyButtonStyle(rangeDialog.dialog);
                    ListView listView = rangeDialog.dialog.getListView();
                    listView.setSelector(android.R.color.transparent);
                    // setVerticalScrollbarThumbDrawable exists only from Android 10 (API 29), so
                    // older versions keep the default scrollbar thumb.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        listView.setVerticalScrollbarThumbDrawable(
                                SettingsActivity.this.getDrawable(R.color.list_view_scrollbar_thumb_color));
                    }
                    Button addRangeButton = rangeDialog.dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                    addRangeButton.setBackgroundResource(android.R.color.transparent);
                    addRangeButton.setOnClickListener(new ScheduleAddRangeListener(rangeDialog, listView));
                    rangeDialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                            .setOnClickListener(new ScheduleSaveListener(rangeDialog, SettingsActivity.this, dialogController));
                }
            }
        });

        // This switch is not a setting. It always starts unchecked and is only shown as a marker
        // while profiles are unpurchased. The row itself opens the profiles dialog.
        profilesSwitch = (Switch) findViewById(R.id.profiles_switch);
        profilesLabel = (TextView) findViewById(R.id.profiles_3rd_tv);
        profilesSwitch.setChecked(false);
        profilesLabel.setAlpha(0.8f);
        if (settingsStore.isPurchasedProfiles()) {
            profilesLabel.setVisibility(View.GONE);
            profilesSwitch.setVisibility(View.GONE);
        } else {
            profilesLabel.setVisibility(View.VISIBLE);
            profilesSwitch.setVisibility(View.VISIBLE);
        }

        View profileMenuLayout = findViewById(R.id.profiles_layout);
        // When purchased, or chosen as trial, the row opens the profiles dialog. A selected
        // profile is applied through startProfileTask, which ignores a null profile and otherwise
        // works on a new thread behind a progress indicator. The purchase uses featureSkus index
        // 3.
        profileMenuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!settingsStore.isPurchasedProfiles()) {
                    if (settingsStore.isFreeTrialExpired()) {
                        startPurchase(BillingManager.featureSkus.get(3), context.getString(R.string.profiles));
                    } else {
                        showPurchaseDialog(SettingsActivity.this, R.string.profiles,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startPurchase(BillingManager.featureSkus.get(3), context.getString(R.string.profiles));
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        profileManager.showProfilesDialog(context,
                                                false, null, settingsStore,
                                                new ProfileManager.ProfileCallback() {
                                                    @Override
                                                    public void onProfileSelected(SummaryEntry profile) {
                                                        startProfileTask(SettingsActivity.this, profile);
                                                    }
                                                });
                                    }
                                });
                    }
                } else {
                    profileManager.showProfilesDialog(context,
                            false, null, settingsStore,
                            new ProfileManager.ProfileCallback() {
                                @Override
                                public void onProfileSelected(SummaryEntry profile) {
                                    startProfileTask(SettingsActivity.this, profile);
                                }
                            });
                }
            }
        });

        // Light mode is not gated: its label is hidden for good and a tap just flips the flag. The
        // observer's is_light_mode case recreates the activity, so onCreate can apply the matching
        // theme.
        lightModeSwitch = (Switch) findViewById(R.id.light_mode_switch);
        lightModeLabel = (TextView) findViewById(R.id.light_mode_3rd_tv);
        lightModeSwitch.setChecked(settingsStore.isLightMode());
        lightModeLabel.setAlpha(0.8f);
        lightModeLabel.setVisibility(View.GONE);

        View lightModeLayout = findViewById(R.id.light_mode_layout);
        lightModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!settingsStore.isLightMode()) {
                    settingsStore.setLightMode(true);
                    lightModeSwitch.setChecked(true);
                } else {
                    settingsStore.setLightMode(false);
                    lightModeSwitch.setChecked(false);
                }
            }
        });

        quickSettingsSwitch = (Switch) findViewById(R.id.quick_settings_switch);
        quickSettingsLabel = (TextView) findViewById(R.id.quick_settings_3rd_tv);
        LinearLayout quickSettingsLayout = (LinearLayout) findViewById(R.id.quick_settings_layout);
        quickSettingsLabel.setAlpha(0.8f);
        // The quick-settings row and its divider appear only where the platform supports tiles.
        // The switch and label are set up only in that case.
        if (FeatureUtils.isQuickSettingsSupported()) {
            quickSettingsLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.quick_settings_divider).setVisibility(View.VISIBLE);
            quickSettingsSwitch.setChecked(settingsStore.isQuickSettings());
            if (settingsStore.isPurchasedQuickSettings()) {
                quickSettingsLabel.setVisibility(View.GONE);
            } else {
                quickSettingsLabel.setVisibility(View.VISIBLE);
            }
        } else {
            quickSettingsLayout.setVisibility(View.GONE);
            findViewById(R.id.quick_settings_divider).setVisibility(View.GONE);
        }
        // The click handler is attached only on supported devices, because the row is hidden
        // otherwise. Each change calls XTileService.updateTile so the tile reflects the new flag.
        // The purchase uses featureSkus index 5.
        if (FeatureUtils.isQuickSettingsSupported()) {
            quickSettingsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!settingsStore.isQuickSettings()) {
                        if (!settingsStore.isPurchasedQuickSettings()) {
                            if (settingsStore.isFreeTrialExpired()) {
                                startPurchase(BillingManager.featureSkus.get(5), context.getString(R.string.quick_toggle_tile));
                            } else {
                                showPurchaseDialog(SettingsActivity.this, R.string.quick_toggle_tile,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                startPurchase(BillingManager.featureSkus.get(5), context.getString(R.string.quick_toggle_tile));
                                            }
                                        },
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                settingsStore.setQuickSettings(true);
                                                quickSettingsSwitch.setChecked(true);
                                                XTileService.updateTile(context);
                                            }
                                        });
                            }
                        } else {
                            settingsStore.setQuickSettings(true);
                            quickSettingsSwitch.setChecked(true);
                            XTileService.updateTile(context);
                        }
                    } else {
                        settingsStore.setQuickSettings(false);
                        quickSettingsSwitch.setChecked(false);
                        XTileService.updateTile(context);
                    }
                }
            });
        }

        profilesWidgetSwitch = (Switch) findViewById(R.id.profiles_widget_switch);
        profilesWidgetLabel = (TextView) findViewById(R.id.profiles_widget_3rd_tv);
        // The same purchase pattern with featureSkus index 6. Every change calls
        // XWidgetProvider.updateWidgets so placed widgets pick up the new flag.
        profilesWidgetSwitch.setChecked(settingsStore.isProfilesWidget());
        profilesWidgetLabel.setAlpha(0.8f);
        if (settingsStore.isPurchasedProfilesWidget()) {
            profilesWidgetLabel.setVisibility(View.GONE);
        } else {
            profilesWidgetLabel.setVisibility(View.VISIBLE);
        }

        View profileWidgetLayout = findViewById(R.id.profiles_widget_layout);
        profileWidgetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!settingsStore.isProfilesWidget()) {
                    if (!settingsStore.isPurchasedProfilesWidget()) {
                        if (settingsStore.isFreeTrialExpired()) {
                            startPurchase(BillingManager.featureSkus.get(6), context.getString(R.string.profiles_widget));
                        } else {
                            showPurchaseDialog(SettingsActivity.this, R.string.profiles_widget,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startPurchase(BillingManager.featureSkus.get(6), context.getString(R.string.profiles_widget));
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            settingsStore.setProfilesWidget(true);
                                            profilesWidgetSwitch.setChecked(true);
                                            XWidgetProvider.updateWidgets(context);
                                        }
                                    });
                        }
                    } else {
                        settingsStore.setProfilesWidget(true);
                        profilesWidgetSwitch.setChecked(true);
                        XWidgetProvider.updateWidgets(context);
                    }
                } else {
                    settingsStore.setProfilesWidget(false);
                    profilesWidgetSwitch.setChecked(false);
                    XWidgetProvider.updateWidgets(context);
                }
            }
        });

        createGroupSwitch = (Switch) findViewById(R.id.create_group_switch);
        createGroupLabel = (TextView) findViewById(R.id.create_group_3rd_tv);
        // Like the profiles switch, this one is only a locked-feature marker and is never checked.
        // The row opens the create-group dialog once purchased or when trial is chosen, using
        // featureSkus index 9.
        createGroupSwitch.setChecked(false);
        createGroupLabel.setAlpha(0.8f);
        if (settingsStore.isPurchasedCreateGroup()) {
            createGroupLabel.setVisibility(View.GONE);
            createGroupSwitch.setVisibility(View.GONE);
        } else {
            createGroupLabel.setVisibility(View.VISIBLE);
            createGroupSwitch.setVisibility(View.VISIBLE);
        }

        View createGroupLayout = findViewById(R.id.create_group_layout);
        createGroupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!settingsStore.isPurchasedCreateGroup()) {
                    if (settingsStore.isFreeTrialExpired()) {
                        startPurchase(BillingManager.featureSkus.get(9), context.getString(R.string.create_app_group));
                    } else {
                        showPurchaseDialog(SettingsActivity.this, R.string.create_app_group,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startPurchase(BillingManager.featureSkus.get(9), context.getString(R.string.create_app_group));
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        groupManager.showCreateGroupDialog(true, settingsStore, new ProfileResultListener(SettingsActivity.this));
                                    }
                                });
                    }
                } else {
                    groupManager.showCreateGroupDialog(true, settingsStore, new ProfileResultListener(SettingsActivity.this));
                }
            }
        });

        freeTrialDescription = (TextView) findViewById(R.id.extend_free_trial_period_info_description);
        freeTrialInfo = (TextView) findViewById(R.id.extend_free_trial_period_info_tv);
        View extendFreeTrialPeriodLayout = findViewById(R.id.extend_free_trial_period_layout);
        // Tapping loads a rewarded ad. The reward callback extends the free trial by a number of
        // minutes that depends on how much trial time was last granted.
        extendFreeTrialPeriodLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RewardedAdManager.loadRewardedAd(SettingsActivity.this, "YOUR_REWARDED_AD_UNIT_ID", SettingsActivity.this, new o_2() {
                    @Override
                    public void a(rc0 reward) {
                        Log.i(TAG, "SettingsActivity: onUserEarnedReward: free trial");
                        // The reward tiers come from the store, with fallbacks used when a value
                        // is missing or not positive: 24 hours for the first-tier cap, 60 minutes
                        // for the first tier and 10 minutes for the second.
                        int l1_max_hour = settingsStore.getInt("free_trial_reward_l1_max_hour");
                        if (l1_max_hour <= 0) {
                            l1_max_hour = 24;
                        }
                        int l1_minute = settingsStore.getInt("free_trial_reward_l1_minute");
                        if (l1_minute <= 0) {
                            l1_minute = 60;
                        }
                        int l2_minute = settingsStore.getInt("free_trial_reward_l2_minute");
                        if (l2_minute <= 0) {
                            l2_minute = 10;
                        }
                        // Reward data carries "l1MaxHour:l1Minute:l2Minute"
                        String[] minutes = reward.j().split(":");
                        // Only a reward string with exactly three colon-separated fields is used,
                        // and only values that differ are written back. The local tier values are
                        // not updated here, so this grant still uses the previously stored
                        // thresholds, and new ones apply from the next reward.
                        if (minutes.length == 3) {
                            int gl1_max_hour = Integer.parseInt(minutes[0]);
                            if (l1_max_hour != gl1_max_hour) {
                                settingsStore.putString("free_trial_reward_l1_max_hour", Integer.toString(gl1_max_hour));
                            }
                            int gl1_minute = Integer.parseInt(minutes[1]);
                            if (l1_minute != gl1_minute) {
                                settingsStore.putString("free_trial_reward_l1_minute", Integer.toString(gl1_minute));
                            }
                            int gl2_minute = Integer.parseInt(minutes[2]);
                            if (l2_minute != gl2_minute) {
                                settingsStore.putString("free_trial_reward_l2_minute", Integer.toString(gl2_minute));
                            }
                        }
                        // Expiry is kept in two clocks. The running-time value, based on
                        // elapsedRealtime, ignores wall-clock changes. The wall-clock value is
                        // kept alongside it. Remaining time is clamped at zero, so an expired
                        // trial restarts from now.
                        long curTime = System.currentTimeMillis();
                        long curRunningTime = SystemClock.elapsedRealtime();
                        long freeTrialExpiredTime = settingsStore.getFreeTrialExpiredRunningTime();
                        long freeTrialRemainingTime = (freeTrialExpiredTime > curRunningTime) ? (freeTrialExpiredTime - curRunningTime) : 0;
                        // A negative stored total is treated as 0. The total is the last granted
                        // span and decides the reward tier in the next step.
                        long freeTrialTotalTime = settingsStore.getLong("free_trial_period_total");
                        if (freeTrialTotalTime < 0) {
                            freeTrialTotalTime = 0;
                        }
                        // The minute count falls to the second tier once the total reaches the
                        // hour cap. With the defaults, a total of 25 hours is at least 24 hours,
                        // so the grant is 10 minutes. A total of 2 hours gives 60 minutes.
                        int hours = (freeTrialTotalTime >= TimeUnit.HOURS.toMillis(l1_max_hour)) ? l2_minute : l1_minute;
                        long more_free_trial_time = TimeUnit.MINUTES.toMillis(hours);
                        // Both expiries move forward by remaining plus grant. For example, 30
                        // minutes left plus a 10-minute grant gives an expiry 40 minutes from now.
                        // The total is replaced by that same 40 minutes rather than accumulated,
                        // so the tier check sees the current span only.
                        settingsStore.setFreeTrialExpiredRunningTime(curRunningTime + freeTrialRemainingTime + more_free_trial_time);
                        settingsStore.setFreeTrialExpiredTime(curTime + freeTrialRemainingTime + more_free_trial_time);
                        settingsStore.setFreeTrialPeriodTotal(freeTrialRemainingTime + more_free_trial_time);
                        Toast.makeText(context, context.getString(R.string.congratulation_earned_reward_ps_minutes, hours), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        Switch suspendWhenNoNetworkSwitch = (Switch) findViewById(R.id.suspend_when_no_network_switch);
        suspendWhenNoNetworkSwitch.setChecked(settingsStore.isSuspendWhenNoNetwork());
        View suspendWhenNoNetworkLayout = findViewById(R.id.suspend_when_no_network_layout);
        suspendWhenNoNetworkLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The new value is the inverse of the stored one. It is written as a string under
                // "suspend_when_no_network", and the switch is updated before the store.
                boolean isOn = !settingsStore.isSuspendWhenNoNetwork();
                suspendWhenNoNetworkSwitch.setChecked(isOn);
                settingsStore.putString("suspend_when_no_network", Boolean.toString(isOn));
                // Only when turning on, with VPN status 1 and no active network, is the service
                // asked to suspend at once. Otherwise the setting only takes effect later. On
                // Android 8.0 (API 26) and above, startForegroundService is used because
                // background service starts are restricted there. Any failure is logged and the
                // toggle stays on.
                if (isOn && settingsStore.getVpnStatus() == 1 && !FeatureUtils.hasActiveNetwork(context)) {
                    Log.i(TAG, LOG_PREFIX + "suspendWhenNoNetworkSwitch: no network > request suspend");
                    try {
                        Intent intent = new Intent(context, XVpnService.class);
                        intent.setAction("action_suspend_vpn");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(intent);
                        } else {
                            context.startService(intent);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "XVpnService: sendSuspendVpn: " + e);
                    }
                }
            }
        });

        appMonitorSwitch = (Switch) findViewById(R.id.app_monitor_switch);
        // A stored "on" is trusted only while usage-stats access is still granted. If access was
        // revoked, the flag is cleared here and a running VPN is restarted, so the service stops
        // relying on the monitor.
        if (settingsStore.isAppMonitor()) {
            if (usageStatsHelper.isUsageStatsGranted()) {
                appMonitorSwitch.setChecked(true);
            } else {
                appMonitorSwitch.setChecked(false);
                settingsStore.setAppMonitor(false);
                reconnectVpnAfterPurchase();
            }
        } else {
            appMonitorSwitch.setChecked(false);
        }

        View appMonitorGuideTextView = findViewById(R.id.app_monitor_guide_tv);
        String appMonitorShowSelectAppsGuideline = settingsStore.getString("app_monitor_show_select_apps_guideline");
        // An empty stored value counts as "show". Any other value is run through
        // Boolean.parseBoolean, so "true" shows the guide while "false", or any text such as
        // "yes", hides it.
        boolean isAppMonitorShowSelectAppsGuideline = TextUtils.isEmpty(appMonitorShowSelectAppsGuideline) || Boolean.parseBoolean(appMonitorShowSelectAppsGuideline);
        if (!isAppMonitorShowSelectAppsGuideline) {
            appMonitorGuideTextView.setVisibility(View.GONE);
        }

        View appMonitorSwitchLayout = findViewById(R.id.app_monitor_switch_layout);
        appMonitorSwitchLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The badge is cleared on every tap, whether or not the toggle then changes.
                settingsStore.setShowAppMonitorBadge(false);
                boolean isOn = !settingsStore.isAppMonitor();
                // Turning on without usage-stats access opens a prompt and returns without
                // changing anything. onActivityResult with request 101 finishes enabling once
                // access is granted. With usage stats but no overlay permission, the overlay
                // request is shown and the monitor is still turned on.
                if (isOn) {
                    if (!usageStatsHelper.isUsageStatsGranted()) {
                        permissionDialog = new AlertDialog.Builder(SettingsActivity.this)
                                .setTitle(getString(R.string.dialog_request_op_usage_stats_title))
                                .setMessage(getString(R.string.dialog_request_op_get_usage_stats_message))
                                .setCancelable(true)
                                .setNegativeButton(getString(R.string.cancel),
                                        new UsageStatsCancelListener(usageStatsHelper))
                                .setPositiveButton(getString(R.string.settings),
                                        new UsageStatsSettingsListener(usageStatsHelper, SettingsActivity.this, 101))
                                .show();
                        return;
                    } else if (!usageStatsHelper.isOverlayPermissionGranted()) {
                        permissionDialog = usageStatsHelper.requestOverlayPermission(SettingsActivity.this, 102);
                    }
                }
                // This point is reached when turning off, or when turning on with usage-stats
                // access. The switch, the flag and a VPN restart follow in that order.
                appMonitorSwitch.setChecked(isOn);
                settingsStore.setAppMonitor(isOn);
                reconnectVpnAfterPurchase();
            }
        });

        View appMonitorLayout = findViewById(R.id.app_monitor_layout);
        appMonitorLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The query lists launchable apps of user id 0, minus two excluded packages,
                // sorted by name case-insensitively. Rows that fail to convert are skipped one by
                // one. If the whole query fails it is logged and the list stays empty, so the
                // dialog opens with no items.
                String[] selectionArgs = new String[]{String.valueOf(0)};
                ArrayList<SelectionEntry> alarmedList = new ArrayList<>();
                try (Cursor cursor = appListManager.context.getContentResolver().query(AppsProviderContract.APPS_URI, null,
                        "user_id=? and is_launchable=1 and package!='app.appdev.android.applocker' and package!='com.android.settings'",
                        selectionArgs, "name COLLATE NOCASE ASC")) {
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            try {
                                MediaItem item = AppListManager.toItem(cursor);
                                alarmedList.add(new SelectionEntry(item, null));
                            } catch (Exception e) {
                                // skip rows that cannot be read
                            }
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    BuilderErrorLogger.appendAndLogError(new StringBuilder(), AppListManager.TAG, "getAppsCanShowWarning: ", e, TAG);
                }
                int size = alarmedList.size();
                String[] labels = new String[size];
                // checks starts from each app's stored warning flag and is final so the inner
                // listeners can share it. The multi-choice listener updates it in place, and the
                // Done handler compares it against the original flags.
                final boolean[] checks = new boolean[alarmedList.size()];
                for (int i = 0; i < size; i++) {
                    MediaItem item = alarmedList.get(i).item;
                    labels[i] = item.getTitle();
                    checks[i] = item.showingWarning;
                }
                permissionDialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.app_monitor_select_dialog_title)
                        .setMultiChoiceItems(labels, checks,
                                new DialogInterface.OnMultiChoiceClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                        checks[which] = isChecked;
                                    }
                                })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // The dismiss listener runs on Done, Cancel and outside taps
                                // alike. The guide line is hidden and its "false" flag persisted
                                // only on the first dismiss while it is visible. The overlay
                                // permission is requested again whenever it is still missing.
                                if (appMonitorGuideTextView.getVisibility() == View.VISIBLE) {
                                    appMonitorGuideTextView.setVisibility(View.GONE);
                                    settingsStore.putString("app_monitor_show_select_apps_guideline", Boolean.toString(false));
                                }
                                if (!usageStatsHelper.isOverlayPermissionGranted()) {
                                    permissionDialog = usageStatsHelper.requestOverlayPermission(SettingsActivity.this, 102);
                                }
                            }
                        })
                        .setPositiveButton(R.string.done,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only rows whose checkbox differs from the stored flag
                                        // are written, keyed by package name. For example, stored
                                        // [true, false, false] and checks [true, true, false] give
                                        // one update and selected = 2. isChanged is set even if
                                        // that update throws.
                                        int selected = 0;
                                        boolean isChanged = false;
                                        for (int i = 0; i < checks.length; i++) {
                                            MediaItem item = alarmedList.get(i).item;
                                            if (item.showingWarning != checks[i]) {
                                                ContentValues values = new ContentValues();
                                                values.put("is_showing_warning", checks[i] ? 1 : 0);
                                                try {
                                                    appListManager.context.getContentResolver().update(AppsProviderContract.APPS_URI,
                                                            values, "package=?", new String[]{item.packageName});
                                                } catch (Exception e) {
                                                    // a failed update leaves the stored flag unchanged
                                                }
                                                isChanged = true;
                                            }
                                            if (checks[i]) {
                                                selected++;
                                            }
                                        }
                                        Toast.makeText(context, context.getString(R.string.selected_ps_apps, selected), Toast.LENGTH_SHORT).show();
                                        // A running VPN is restarted only when something changed
                                        // and the monitor is on. A change made while the monitor
                                        // is off waits until it is next enabled.
                                        if (isChanged && settingsStore.isAppMonitor()) {
                                            reconnectVpnAfterPurchase();
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
            }
        });

        View aboutLayout = findViewById(R.id.about_layout);
        aboutLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FeatureUtils.showAbout(context);
            }
        });

        showAdsSwitch = (Switch) findViewById(R.id.show_ads_switch);
        View showAdsLayout = findViewById(R.id.show_ads_layout);
        showAdsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While ads are shown and hide-ads is unpurchased, the tap opens the hide-ads
                // dialog instead of flipping the switch. A purchased user just turns ads off.
                // Turning ads back on also clears the watch-ad flag.
                if (settingsStore.isShowAds()) {
                    if (!settingsStore.isPurchasedHideAds()) {
                        if (hideAdsDialog == null || !hideAdsDialog.isShowing()) {
                            // The watch-ad reward length falls back to 12 hours when the stored
                            // value is missing or not positive. It is copied into a final local
                            // for the listener.
                            int hideAdsHoursByWatchAd = settingsStore.getInt("hide_ads_hours_by_watch_ad");
                            if (hideAdsHoursByWatchAd <= 0) {
                                hideAdsHoursByWatchAd = 12;
                            }
                            final int finalHideAdsHoursByWatchAd = hideAdsHoursByWatchAd;
                            HideAdsPurchaseListener hideAdsPurchaseListener = new HideAdsPurchaseListener(SettingsActivity.this);
                            WatchAdHideAdsListener watchAdHideAdsListener = new WatchAdHideAdsListener(SettingsActivity.this, finalHideAdsHoursByWatchAd);
                            AlertDialog.Builder hideAdsDialogBuilder = new AlertDialog.Builder(context)
                                    .setTitle(context.getString(R.string.hide_ads))
                                    .setCancelable(true);
                            // Once the current hide-ads period has ended, the dialog offers both a
                            // purchase and a rewarded ad. While it is still running, it asks only
                            // whether to purchase, and "No" goes to DisableHideAdsListener. Both
                            // messages use a 30-day figure.
                            if (System.currentTimeMillis() > settingsStore.getHideAdsExpirationTime()) {
                                hideAdsDialogBuilder.setMessage(String.format(context.getString(R.string.purchase_to_hide_ads_within_ps_days_expired), 30)
                                        + "\n\n" + String.format(context.getString(R.string.watch_rewarded_ad_to_hide_ads_within_ps_hours), finalHideAdsHoursByWatchAd));
                                hideAdsDialogBuilder.setPositiveButton(R.string.purchase, hideAdsPurchaseListener);
                                hideAdsDialogBuilder.setNeutralButton(R.string.watch_ad, watchAdHideAdsListener);
                            } else {
                                hideAdsDialogBuilder.setMessage(String.format(context.getString(R.string.purchase_to_hide_ads_within_ps_days_not_expired), 30));
                                hideAdsDialogBuilder.setPositiveButton(R.string.yes, hideAdsPurchaseListener);
                                hideAdsDialogBuilder.setNegativeButton(R.string.no, new DisableHideAdsListener(SettingsActivity.this));
                            }
                            hideAdsDialog = hideAdsDialogBuilder.create();
                            hideAdsDialog.show();
                        }
                    } else {
                        showAdsSwitch.setChecked(false);
                        settingsStore.setShowAds(false);
                    }
                } else {
                    showAdsSwitch.setChecked(true);
                    settingsStore.setHideAdsByWatchAd(false);
                    settingsStore.setShowAds(true);
                }
            }
        });
        adHelper = new BannerAdManager(null);
        // The switch starts from AdUtils.shouldShowAds rather than the raw show_ads flag, and the
        // banner load receives the same decision.
        boolean canShowAds = AdUtils.shouldShowAds(context, settingsStore);
        showAdsSwitch.setChecked(canShowAds);
        adHelper.load(this, "YOUR_BANNER_AD_UNIT_ID", canShowAds, settingsStore.getAdRequestOption());
        // notifyForDescendants is true, so changes to any URI below PREFERENCE_URI reach
        // settingsObserver. It is unregistered in onDestroy.
        context.getContentResolver().registerContentObserver(AppsProviderContract.PREFERENCE_URI, true, settingsObserver);
        // Products load asynchronously. Until onProductDetails or onQueryFailed runs,
        // productsLoaded stays false, so a purchase started right now takes the background-thread
        // path.
        initBillingHelper();

        if (callerId == 1) {
            final ScrollView scrollView = (ScrollView) findViewById(R.id.settings_scroll_view);
            // The scroll is posted so it runs after the first layout pass. Before that, the
            // ScrollView's child has no height, and fullScroll would not reach the bottom.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
        // This runs right after initBillingHelper, so the product list is usually not loaded yet,
        // and startPurchase hands off to its background task.
        if (!TextUtils.isEmpty(featureSku)) {
            startPurchase(featureSku, featureName);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "SettingsActivity: onResume");
        // System-backed switches are re-read on every resume, because the user may have changed
        // always-on VPN or battery optimization in system settings while away.
        if (FeatureUtils.canDetectAlwaysOnVpn()) {
            if (FeatureUtils.isAlwaysOnVpnEnabled(this)) {
                alwaysOnSwitch.setChecked(true);
            } else {
                alwaysOnSwitch.setChecked(false);
            }
        }
        if (FeatureUtils.isBatteryOptimizationSupported()) {
            if (FeatureUtils.isIgnoringBatteryOptimizations(this)) {
                ignoreBatteryOptimizationSwitch.setChecked(true);
            } else {
                ignoreBatteryOptimizationSwitch.setChecked(false);
            }
        }
        try {
            // Purchases are re-queried only when the helper and its client exist and the client's
            // a() check passes. Any exception is logged so resume continues to the free-trial
            // refresh.
            if (billingHelper != null && billingHelper.billingClient != null && billingHelper.billingClient.a()) {
                billingHelper.refreshPurchaseCache();
                billingHelper.queryAllPurchases(true);
            }
        } catch (Exception e) {
            ErrorLogger.logError(LOG_PREFIX, " onResume: recheckPurchases: ", e, TAG);
        }
        updateFreeTrialInfo();
    }

    @SuppressLint("StringFormatInvalid")
    public final void updateFreeTrialInfo() {
        // Remaining trial time is measured on the elapsedRealtime clock and clamped at zero. A
        // negative stored total is treated as 0 for every comparison below.
        long curRunningTime = SystemClock.elapsedRealtime();
        long freeTrialExpiredTime = settingsStore.getFreeTrialExpiredRunningTime();
        long freeTrialTotalTime = settingsStore.getLong("free_trial_period_total");
        if (freeTrialTotalTime < 0) {
            freeTrialTotalTime = 0;
        }
        long freeTrialRemainingTime = (freeTrialExpiredTime > curRunningTime) ? (freeTrialExpiredTime - curRunningTime) : 0;
        // Remaining time can never exceed the granted total; clamp it back if it does
        if (freeTrialRemainingTime > freeTrialTotalTime) {
            Log.e(TAG, LOG_PREFIX + "updateFreeTrialInfo: free trial time is hacked: " + freeTrialRemainingTime + "/" + freeTrialTotalTime);
            settingsStore.setFreeTrialExpiredRunningTime(curRunningTime + freeTrialTotalTime);
            settingsStore.setFreeTrialExpiredTime(System.currentTimeMillis() + freeTrialTotalTime);
            updateFreeTrialInfo();
            return;
        }

        TimeUnit unit = TimeUnit.MILLISECONDS;
        String readableFreeTrialInfo;
        // The largest non-zero unit is shown. For example, 1 day 5 hours shows "1 day", and 3
        // hours 20 minutes shows "3 hours". Seconds below 2, including 0 once expired, use the
        // singular string.
        long remainingDays = unit.toDays(freeTrialRemainingTime);
        if (remainingDays > 0) {
            readableFreeTrialInfo = String.format(context.getString(remainingDays == 1 ? R.string.ps_day : R.string.ps_days), remainingDays);
        } else {
            long remainingHours = unit.toHours(freeTrialRemainingTime);
            if (remainingHours > 0) {
                readableFreeTrialInfo = String.format(context.getString(remainingHours == 1 ? R.string.ps_hour : R.string.ps_hours), remainingHours);
            } else {
                long remainingMinutes = unit.toMinutes(freeTrialRemainingTime);
                if (remainingMinutes > 0) {
                    readableFreeTrialInfo = String.format(context.getString(remainingMinutes == 1 ? R.string.ps_min : R.string.ps_mins), remainingMinutes);
                } else {
                    long remainingSeconds = unit.toSeconds(freeTrialRemainingTime);
                    readableFreeTrialInfo = String.format(context.getString(remainingSeconds < 2 ? R.string.ps_sec : R.string.ps_secs), remainingSeconds);
                }
            }
        }
        String freeTrialInfoText = readableFreeTrialInfo;
        String format = "HH:mm";
        // The expiry shown is now plus remaining, formatted with a time then date. It uses the
        // 24-hour pattern "HH:mm MMM dd, yyyy" unless the device uses 12-hour time, in which case
        // "hh:mm a MMM dd, yyyy" is used.
        if (freeTrialRemainingTime > 0) {
            if (!DateFormat.is24HourFormat(this)) {
                format = "hh:mm a";
            }
            format += " MMM dd, yyyy";
            freeTrialInfoText += " - " + String.format(getString(R.string.expired_time_ps),
                    FeatureUtils.formatTime(System.currentTimeMillis() + freeTrialRemainingTime, format));
        } else {
            // The first refresh after expiry zeroes the stored total and disables features that
            // are no longer available, restarting a running VPN if any were disabled. With the
            // total then 0, later refreshes skip this block.
            if (freeTrialTotalTime > 0) {
                settingsStore.setFreeTrialPeriodTotal(0);
                if (FeatureUtils.disableUnavailableFeatures(context, settingsStore, profileManager, groupManager)) {
                    Log.e(TAG, LOG_PREFIX + "onResume: reconnect vpn because feature disabled");
                    reconnectVpnAfterPurchase();
                }
                freeTrialTotalTime = 0;
            }
        }
        int l1_max_hour = settingsStore.getInt("free_trial_reward_l1_max_hour");
        if (l1_max_hour <= 0) {
            l1_max_hour = 24;
        }
        int l1_minute = settingsStore.getInt("free_trial_reward_l1_minute");
        if (l1_minute <= 0) {
            l1_minute = 60;
        }
        int l2_minute = settingsStore.getInt("free_trial_reward_l2_minute");
        if (l2_minute <= 0) {
            l2_minute = 10;
        }
        // The same tier rule as the reward callback. It uses the possibly just-zeroed total, so an
        // expired trial always shows the first-tier minute count in the description.
        int minutes = (freeTrialTotalTime >= TimeUnit.HOURS.toMillis(l1_max_hour)) ?
                l2_minute : l1_minute;
        freeTrialDescription.setText(context.getString(R.string.extend_free_trial_period_description_ps_minutes, minutes));
        freeTrialInfo.setText(freeTrialInfoText);
        // Labels show "free trial" while time remains, otherwise "paid feature". Only visible
        // labels are updated, because purchased features have their labels hidden.
        int postfixResId = freeTrialRemainingTime > 0 ? R.string.free_trial : R.string.paid_feature;
        if (autoBlockNewAppsLabel.getVisibility() == View.VISIBLE) {
            autoBlockNewAppsLabel.setText(postfixResId);
        }
        if (viewBlockedDataUsageLabel.getVisibility() == View.VISIBLE) {
            viewBlockedDataUsageLabel.setText(postfixResId);
        }
        if (blockPerNetworkTypeLabel.getVisibility() == View.VISIBLE) {
            blockPerNetworkTypeLabel.setText(postfixResId);
        }
        if (profilesLabel.getVisibility() == View.VISIBLE) {
            profilesLabel.setText(postfixResId);
        }
        if (lightModeLabel.getVisibility() == View.VISIBLE) {
            lightModeLabel.setText(postfixResId);
        }
        if (quickSettingsLabel.getVisibility() == View.VISIBLE) {
            quickSettingsLabel.setText(postfixResId);
        }
        if (profilesWidgetLabel.getVisibility() == View.VISIBLE) {
            profilesWidgetLabel.setText(postfixResId);
        }
        if (blockSchedulerLabel.getVisibility() == View.VISIBLE) {
            blockSchedulerLabel.setText(postfixResId);
        }
        if (createGroupLabel.getVisibility() == View.VISIBLE) {
            createGroupLabel.setText(postfixResId);
        }
        // The lock markers (network-type preview, profiles and group switches) appear only once
        // the trial is over and the matching feature is unpurchased. During a trial they are
        // hidden even though the text labels stay visible.
        if (freeTrialRemainingTime <= 0 && !settingsStore.isPurchasedBlockPerNetworkType()) {
            blockPerNetworkTypePreview.setVisibility(View.VISIBLE);
        } else {
            blockPerNetworkTypePreview.setVisibility(View.GONE);
        }
        if (freeTrialRemainingTime <= 0 && !settingsStore.isPurchasedProfiles()) {
            profilesSwitch.setVisibility(View.VISIBLE);
        } else {
            profilesSwitch.setVisibility(View.GONE);
        }
        if (freeTrialRemainingTime <= 0 && !settingsStore.isPurchasedCreateGroup()) {
            createGroupSwitch.setVisibility(View.VISIBLE);
        } else {
            createGroupSwitch.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.e(TAG, LOG_PREFIX + "onActivityResult:" + requestCode + ", " + resultCode + ", " + (intent == null));
        super.onActivityResult(requestCode, resultCode, intent);
        // Request 100 is the VPN consent result. Consent leads on to the always-on dialog. A
        // refusal shows a hint only where always-on is supported but its state cannot be detected.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                showAlwaysOnDialog();
            } else if (resultCode == RESULT_CANCELED) {
                if (FeatureUtils.isAlwaysOnSupported() && !FeatureUtils.canDetectAlwaysOnVpn()) {
                    Toast.makeText(context, R.string.can_not_prepare_vpn_ask_to_check_always_on, Toast.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == 101) {
            if (usageStatsHelper.isUsageStatsGranted()) {
                if (!usageStatsHelper.isOverlayPermissionGranted()) {
                    permissionDialog = usageStatsHelper.requestOverlayPermission(this, 102);
                }
                settingsStore.setAppMonitor(true);
                appMonitorSwitch.setChecked(true);
                reconnectVpnAfterPurchase();
            }
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "SettingsActivity: onBackPressed");
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The banner is reloaded only when orientation really changed and a banner had loaded
        // before. The reload uses the raw show_ads flag, not AdUtils.shouldShowAds.
        if (adHelper != null && adHelper.orientation != newConfig.orientation) {
            Log.d(TAG, "SettingsActivity: onConfigurationChanged");
            if (adHelper.loaded) {
                adHelper.load(this, "YOUR_BANNER_AD_UNIT_ID", settingsStore.isShowAds(), settingsStore.getAdRequestOption());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action-bar home item behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "SettingsActivity: onDestroy");
        // The observer is unregistered and nulled first, so no preference change arrives while the
        // views are being torn down.
        if (settingsObserver != null) {
            getContentResolver().unregisterContentObserver(settingsObserver);
            settingsObserver = null;
        }
        // Each open dialog is dismissed so none outlives the activity window. Dialogs owned by the
        // profile and group managers are closed through their own dismissDialogs.
        if (vpnConnectionDialog != null && vpnConnectionDialog.isShowing()) {
            vpnConnectionDialog.dismiss();
        }
        if (alwaysOnDialog != null && alwaysOnDialog.isShowing()) {
            alwaysOnDialog.dismiss();
        }
        if (batteryOptimizationDialog != null && batteryOptimizationDialog.isShowing()) {
            batteryOptimizationDialog.dismiss();
        }
        if (purchaseSuggestionDialog != null && purchaseSuggestionDialog.isShowing()) {
            purchaseSuggestionDialog.dismiss();
        }
        if (progressHelper != null) {
            progressHelper.dismiss();
        }
        if (hideAdsDialog != null && hideAdsDialog.isShowing()) {
            hideAdsDialog.dismiss();
        }
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        if (profileManager != null) {
            profileManager.dismissDialogs();
        }
        if (groupManager != null) {
            groupManager.dismissDialogs();
        }
        if (blockSchedulerManager != null) {
            ScheduleRangeDialog rangeDialog = blockSchedulerManager.rangeDialog;
            if (rangeDialog.dialog != null && rangeDialog.dialog.isShowing()) {
                rangeDialog.dialog.dismiss();
            }
            // The range adapter is cleared and dropped. The next editor opening builds a new
            // adapter from the stored ranges.
            if (rangeDialog.adapter != null) {
                rangeDialog.adapter.clear();
                rangeDialog.adapter = null;
            }
        }
        // Stopping billing also sets productsLoaded to true with a null list, so any later
        // launchPurchase takes its null-list path.
        stopBillingHelper();
        if (adHelper != null) {
            adHelper.destroy();
        }
    }

    /**
     * The Handler is created while the activity is constructed on the main thread, so onChange
     * runs on the main looper and can touch views. The URI's third path segment names the
     * preference, and for plain flags the fourth carries its new value as text.
     */
    public ContentObserver settingsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // Keys not listed here fall through the switch and are ignored.
            switch (uri.getPathSegments().get(2)) {
                case "is_light_mode": {
                    Log.e(TAG, LOG_PREFIX + "onChange: LightMode: " + settingsStore.isLightMode());
                    boolean value = Boolean.parseBoolean(uri.getPathSegments().get(3));
                    // setChecked is skipped when the switch already shows the value, which is the
                    // normal case after this activity's own click handlers write the store.
                    if (value != lightModeSwitch.isChecked()) {
                        lightModeSwitch.setChecked(value);
                    }
                    // The activity is recreated on every light-mode change, even when the switch
                    // already matches, so onCreate applies the theme for the new value.
                    SettingsActivity.this.recreate();
                    break;
                }
                case "is_quick_settings": {
                    boolean value = Boolean.parseBoolean(uri.getPathSegments().get(3));
                    if (value != quickSettingsSwitch.isChecked()) {
                        quickSettingsSwitch.setChecked(value);
                    }
                    break;
                }
                case "is_profiles_widget": {
                    boolean value = Boolean.parseBoolean(uri.getPathSegments().get(3));
                    if (value != profilesWidgetSwitch.isChecked()) {
                        profilesWidgetSwitch.setChecked(value);
                    }
                    break;
                }
                case "is_auto_block_new_apps": {
                    boolean value = Boolean.parseBoolean(uri.getPathSegments().get(3));
                    if (value != autoBlockNewAppsSwitch.isChecked()) {
                        autoBlockNewAppsSwitch.setChecked(value);
                    }
                    break;
                }
                case "is_view_blocked_data_usage": {
                    boolean value = Boolean.parseBoolean(uri.getPathSegments().get(3));
                    if (value != viewBlockedDataUsageSwitch.isChecked()) {
                        viewBlockedDataUsageSwitch.setChecked(value);
                    }
                    break;
                }
                case "is_block_per_network_type": {
                    boolean value = Boolean.parseBoolean(uri.getPathSegments().get(3));
                    if (value != blockPerNetworkTypeSwitch.isChecked()) {
                        blockPerNetworkTypeSwitch.setChecked(value);
                    }
                    break;
                }
                case "is_block_scheduler": {
                    boolean value = Boolean.parseBoolean(uri.getPathSegments().get(3));
                    if (value != blockSchedulerSwitch.isChecked()) {
                        blockSchedulerSwitch.setChecked(value);
                    }
                    break;
                }
                // A "true" value loads the banner even if a load is already under way. "false"
                // only hides it without destroying it.
                case "show_ads": {
                    boolean value = Boolean.parseBoolean(uri.getPathSegments().get(3));
                    if (adHelper != null) {
                        if (value) {
                            adHelper.load(SettingsActivity.this, "YOUR_BANNER_AD_UNIT_ID", true, settingsStore.getAdRequestOption());
                        } else {
                            adHelper.hide();
                        }
                    }
                    break;
                }
                // The purchased-* cases ignore the URI value and re-read the store. A purchase
                // turns the feature on. Loss of the purchase during an active trial only refreshes
                // labels and breaks early, skipping the tile update. After the trial it turns the
                // feature off.
                case "is_purchased_quick_settings": {
                    boolean isPurchasedQuickSettings = settingsStore.isPurchasedQuickSettings();
                    Log.e(TAG, LOG_PREFIX + "onChange: isPurchasedQuickSettings: " + isPurchasedQuickSettings);
                    if (FeatureUtils.isQuickSettingsSupported()) {
                        if (isPurchasedQuickSettings) {
                            quickSettingsLabel.setVisibility(View.GONE);
                            settingsStore.setQuickSettings(true);
                        } else {
                            quickSettingsLabel.setVisibility(View.VISIBLE);
                            if (!settingsStore.isFreeTrialExpired()) {
                                updateFreeTrialInfo();
                                break;
                            } else {
                                settingsStore.setQuickSettings(false);
                            }
                        }
                        XTileService.updateTile(SettingsActivity.this.context);
                    }
                    break;
                }
                // This case treats any change as a purchase: the label is hidden and light mode is
                // enabled, which triggers the recreate through the is_light_mode case.
                case "is_purchased_light_mode": {
                    Log.e(TAG, LOG_PREFIX + "onChange: isPurchasedLightMode: true");
                    lightModeLabel.setVisibility(View.GONE);
                    settingsStore.setLightMode(true);
                    break;
                }
                case "is_purchased_profiles_widget": {
                    boolean isPurchasedProfilesWidget = settingsStore.isPurchasedProfilesWidget();
                    Log.e(TAG, LOG_PREFIX + "onChange: isPurchasedProfilesWidget: " + isPurchasedProfilesWidget);
                    if (isPurchasedProfilesWidget) {
                        profilesWidgetLabel.setVisibility(View.GONE);
                        settingsStore.setProfilesWidget(true);
                    } else {
                        profilesWidgetLabel.setVisibility(View.VISIBLE);
                        if (!settingsStore.isFreeTrialExpired()) {
                            updateFreeTrialInfo();
                            break;
                        } else {
                            settingsStore.setProfilesWidget(false);
                        }
                    }
                    XWidgetProvider.updateWidgets(SettingsActivity.this.context);
                    break;
                }
                case "is_purchased_create_group": {
                    boolean isPurchasedCreateGroup = settingsStore.isPurchasedCreateGroup();
                    Log.e(TAG, LOG_PREFIX + "onChange: isPurchasedCreateGroup: " + isPurchasedCreateGroup);
                    // Groups have no on/off flag. A purchase hides the markers. Losing it after
                    // the trial disables existing groups, and during the trial it only refreshes
                    // labels.
                    if (isPurchasedCreateGroup) {
                        createGroupLabel.setVisibility(View.GONE);
                        createGroupSwitch.setVisibility(View.GONE);
                    } else {
                        createGroupLabel.setVisibility(View.VISIBLE);
                        createGroupSwitch.setVisibility(View.VISIBLE);
                        if (settingsStore.isFreeTrialExpired()) {
                            groupManager.disableGroups();
                        } else {
                            updateFreeTrialInfo();
                        }
                    }
                    break;
                }
                case "is_purchased_hide_ads": {
                    boolean isPurchasedHideAds = settingsStore.isPurchasedHideAds();
                    Log.e(TAG, LOG_PREFIX + "onChange: isPurchasedHideAds: " + isPurchasedHideAds);
                    // A purchase switches ads off. Losing the purchase re-checks the switch only
                    // when AdUtils.shouldShowAds now allows ads, and leaves it unchanged
                    // otherwise.
                    if (isPurchasedHideAds) {
                        showAdsSwitch.setChecked(false);
                        settingsStore.setShowAds(false);
                    } else {
                        if (AdUtils.shouldShowAds(context, settingsStore)) {
                            showAdsSwitch.setChecked(true);
                        }
                    }
                    break;
                }
                case "is_purchased_view_blocked_data_usage": {
                    boolean isPurchasedViewBlockedDataUsage = settingsStore.isPurchasedViewBlockedDataUsage();
                    Log.e(TAG, LOG_PREFIX + "onChange: isPurchasedViewBlockedDataUsage: " + isPurchasedViewBlockedDataUsage);
                    if (isPurchasedViewBlockedDataUsage) {
                        viewBlockedDataUsageLabel.setVisibility(View.GONE);
                        // The VPN is restarted only when the setter returns true, so a purchase
                        // that finds the flag already set causes no reconnect. The network-type
                        // case below follows the same rule.
                        if (settingsStore.setViewBlockedDataUsage(true)) {
                            reconnectVpnAfterPurchase();
                        }
                    } else {
                        viewBlockedDataUsageLabel.setVisibility(View.VISIBLE);
                        if (!settingsStore.isFreeTrialExpired()) {
                            updateFreeTrialInfo();
                        } else if (settingsStore.setViewBlockedDataUsage(false)) {
                            reconnectVpnAfterPurchase();
                        }
                    }
                    break;
                }
                case "is_purchased_block_per_network_type": {
                    boolean isPurchasedBlockPerNetworkType = settingsStore.isPurchasedBlockPerNetworkType();
                    Log.e(TAG, LOG_PREFIX + "onChange: isPurchasedBlockPerNetworkType: " + isPurchasedBlockPerNetworkType);
                    if (isPurchasedBlockPerNetworkType) {
                        blockPerNetworkTypeLabel.setVisibility(View.GONE);
                        blockPerNetworkTypePreview.setVisibility(View.GONE);
                        if (settingsStore.setBlockPerNetworkType(true)) {
                            reconnectVpnAfterPurchase();
                        }
                    } else {
                        blockPerNetworkTypeLabel.setVisibility(View.VISIBLE);
                        blockPerNetworkTypePreview.setVisibility(View.VISIBLE);
                        if (!settingsStore.isFreeTrialExpired()) {
                            updateFreeTrialInfo();
                        } else if (settingsStore.setBlockPerNetworkType(false)) {
                            reconnectVpnAfterPurchase();
                        }
                    }
                    break;
                }
                case "is_purchased_auto_block_new_apps": {
                    boolean isPurchasedAutoBlockNewApps = settingsStore.isPurchasedAutoBlockNewApps();
                    Log.e(TAG, LOG_PREFIX + "onChange: isPurchasedAutoBlockNewApps: " + isPurchasedAutoBlockNewApps);
                    if (isPurchasedAutoBlockNewApps) {
                        autoBlockNewAppsLabel.setVisibility(View.GONE);
                        settingsStore.setAutoBlockNewApps(true);
                    } else {
                        autoBlockNewAppsLabel.setVisibility(View.VISIBLE);
                        if (!settingsStore.isFreeTrialExpired()) {
                            updateFreeTrialInfo();
                        } else {
                            settingsStore.setAutoBlockNewApps(false);
                        }
                    }
                    break;
                }
                case "is_purchased_block_scheduler": {
                    boolean isPurchasedBlockScheduler = settingsStore.isPurchasedBlockScheduler();
                    Log.e(TAG, LOG_PREFIX + "onChange: isPurchasedBlockScheduler: " + isPurchasedBlockScheduler);
                    if (isPurchasedBlockScheduler) {
                        blockSchedulerLabel.setVisibility(View.GONE);
                        // A purchase enables the scheduler only if it was off and
                        // updateBlockScheduler manages to set alarms. If it fails, the scheduler
                        // stays off after the purchase. Losing the purchase after the trial
                        // cancels alarms and clears the flag.
                        if (!settingsStore.isBlockScheduler()) {
                            if (updateBlockScheduler(SettingsActivity.this, true)) {
                                settingsStore.setBlockScheduler(true);
                            }
                        }
                    } else {
                        blockSchedulerLabel.setVisibility(View.VISIBLE);
                        if (!settingsStore.isFreeTrialExpired()) {
                            updateFreeTrialInfo();
                        } else {
                            updateBlockScheduler(SettingsActivity.this, false);
                            settingsStore.setBlockScheduler(false);
                        }
                    }
                    break;
                }
                case "is_purchased_profiles": {
                    boolean isPurchasedProfiles = settingsStore.isPurchasedProfiles();
                    Log.e(TAG, LOG_PREFIX + "onChange: isPurchasedProfiles: " + isPurchasedProfiles);
                    if (isPurchasedProfiles) {
                        profilesLabel.setVisibility(View.GONE);
                        profilesSwitch.setVisibility(View.GONE);
                    } else {
                        profilesLabel.setVisibility(View.VISIBLE);
                        profilesSwitch.setVisibility(View.VISIBLE);
                        // Losing the profiles purchase after the trial disables profiles through
                        // ProfileManager. During the trial the labels are refreshed instead.
                        if (settingsStore.isFreeTrialExpired()) {
                            profileManager.disableProfiles(context, settingsStore);
                        } else {
                            updateFreeTrialInfo();
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * The dialog is built for the opposite of the current state. With always-on currently enabled,
     * isOn is false and the dialog is about turning it off.
     */
    public final void showAlwaysOnDialog() {
        boolean isOn = !FeatureUtils.isAlwaysOnVpnEnabled(context);
        if (alwaysOnDialog == null || !alwaysOnDialog.isShowing()) {
            alwaysOnDialog = DialogFactory.createAlwaysOnDialog(SettingsActivity.this, isOn);
            alwaysOnDialog.show();
        }
    }

    /**
     * Shows the buy-or-trial dialog for a feature, with featureId used as the title string
     * resource. Buy runs donateListener and Free trial runs trialListener, each through a wrapper
     * class. Nothing is shown while an earlier suggestion dialog is still visible.
     */
    public static void showPurchaseDialog(final SettingsActivity activity, final int featureId,
                                          DialogInterface.OnClickListener donateListener,
                                          DialogInterface.OnClickListener trialListener) {
        if (activity.purchaseSuggestionDialog == null || !activity.purchaseSuggestionDialog.isShowing()) {
            AlertDialog.Builder purchaseSuggestionDialogBuilder = new AlertDialog.Builder(activity.context)
                    .setTitle(featureId)
                    .setMessage(R.string.purchase_suggestion_dialog_message)
                    .setCancelable(true)
                    .setPositiveButton("          " + activity.context.getString(R.string.buy), new DismissAfterClickWrapper(activity, donateListener))
                    .setNeutralButton(R.string.free_trial, new DismissAfterClickListener(activity, trialListener));
            activity.purchaseSuggestionDialog = purchaseSuggestionDialogBuilder.show();
            // The styling helper runs after show() because the dialog's buttons exist only from
            // then on.
            DialogFactory.applyButtonStyle(activity.purchaseSuggestionDialog);
        }
    }

    /**
     * Returns whether scheduling is now in the requested state. Turning off always succeeds after
     * cancelling alarms. Turning on is refused, with a toast, when the stored "vpn_status" is -1
     * or always-on VPN is enabled.
     */
    public static boolean updateBlockScheduler(SettingsActivity activity, boolean isOn) {
        if (isOn) {
            int vpnStatus = activity.settingsStore.getInt("vpn_status");
            if (vpnStatus == -1) {
                Toast.makeText(activity.context, R.string.set_alarm_error_1, Toast.LENGTH_SHORT).show();
                return false;
            }
            if (FeatureUtils.isAlwaysOnVpnEnabled(activity.context)) {
                Toast.makeText(activity.context, R.string.set_alarm_error_2, Toast.LENGTH_SHORT).show();
                return false;
            }
            BlockSchedulerManager schedulerManager = activity.blockSchedulerManager;
            boolean isAtLeastOneScheduleChecked = false;
            // For each range of each schedule, setAlarm is called with true and then with false,
            // and both calls always run. One true result from either call is enough. For example,
            // one range failing both calls and another range with one success still counts as
            // success.
            ArrayList<ScheduleEntry> schedules = schedulerManager.rangeDialog.getSchedules();
            if (schedules != null && schedules.size() > 0) {
                for (ScheduleEntry schedule : schedules) {
                    for (ScheduleRange range : schedule.ranges) {
                        if (schedulerManager.setAlarm(range, true)) {
                            isAtLeastOneScheduleChecked = true;
                        }
                        if (schedulerManager.setAlarm(range, false)) {
                            isAtLeastOneScheduleChecked = true;
                        }
                    }
                }
            }
            // No schedules, or no alarm accepted, ends with an error toast and false. Callers then
            // leave the scheduler flag off.
            if (!isAtLeastOneScheduleChecked) {
                Toast.makeText(activity.context, R.string.set_alarm_error_3, Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            activity.blockSchedulerManager.cancelAlarms();
        }
        return true;
    }

    /**
     * Returns false only when a restart was needed and failed, or an exception occurred. With the
     * VPN in any status other than 1 (on) or 4 (starting), nothing is restarted and the result is
     * true.
     */
    public final boolean reconnectVpnAfterPurchase() {
        try {
            int vpnStatus = settingsStore.getVpnStatus();
            boolean isVpnOn = (vpnStatus == 1);
            boolean isVpnStarting = (vpnStatus == 4);
            if (isVpnOn || isVpnStarting) {
                Log.d(TAG, LOG_PREFIX + "purchase updated > reconnect vpn");
                boolean result = XVpnService.startVpn(context, false, false, true, false);
                // On a failed restart the stored status becomes 2, the notification channel is
                // created if needed, and a notification is shown with the updated store, after a
                // toast.
                if (!result) {
                    Toast.makeText(context, context.getResources().getString(R.string.failed_to_establish_vpn), Toast.LENGTH_SHORT).show();
                    settingsStore.setVpnStatus(2);
                    NotificationHelper notificationHelper = new NotificationHelper(context);
                    NotificationHelper.createNotificationChannel(context);
                    notificationHelper.showNotification(getApplicationContext(), null, settingsStore, null, -1L);
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            ErrorLogger.logError(LOG_PREFIX, "purchase updated > reconnect vpn failed: ", e, TAG);
            return false;
        }
    }

    /**
     * The progress indicator is shown first. With products already loaded, the purchase launches
     * on the calling thread. Otherwise a PurchaseLaunchTask runs on a new thread with the same
     * arguments.
     */
    public final void startPurchase(String featureSku, String featureName) {
        progressHelper.show(R.string.please_wait, true);

        if (productsLoaded) {
            Log.d(TAG, LOG_PREFIX + "startPurchase: launchPurchase");
            launchPurchase(featureSku, featureName);
        } else {
            Thread thread = new Thread(new PurchaseLaunchTask(this, featureSku, featureName));
            thread.start();

        }
    }

    public static void startProfileTask(SettingsActivity activity, SummaryEntry profile) {

        // A null profile, for example a dismissed selection, is ignored without showing progress.
        // Otherwise ApplyProfileRunnable does the work on a new thread behind the progress
        // indicator.
        if (profile != null) {
            activity.progressHelper.show(R.string.please_wait, false);

            Thread thread = new Thread(new ApplyProfileRunnable(activity, profile));
            thread.start();
        }
    }

    @Override
    public void onProductDetails(List<SkuDetails> details) {
        Log.d(TAG, LOG_PREFIX + "onProductsLoaded:" + (details == null ? "null" : details.size()));
        // The list is stored before the loaded flag is set, so a reader that sees productsLoaded
        // true also sees this list. Purchases are then queried again so the cached purchase state
        // matches the loaded products.
        skuDetailsList = details;
        productsLoaded = true;
        try {
            if (billingHelper != null) {
                billingHelper.refreshPurchaseCache();
                billingHelper.queryAllPurchases(true);
            }
        } catch (Exception e) {
            ErrorLogger.logError(LOG_PREFIX, " onProductsLoaded: recheckPurchases: ", e, TAG);
        }
    }

    @Override
    public void onQueryFailed() {
        Log.d(TAG, LOG_PREFIX + "onFinishActivityNeeded");
        // Failure still counts as loaded. A later launchPurchase therefore finds a null list,
        // reports purchases as unavailable and restarts billing.
        skuDetailsList = null;
        productsLoaded = true;
    }

    /**
     * Ends the billing connection and drops the helper. Clearing the list while marking it loaded
     * leaves purchase launches on the unavailable-and-retry path until initBillingHelper runs
     * again.
     */
    public final void stopBillingHelper() {
        try {
            skuDetailsList = null;
            productsLoaded = true;
            if (billingHelper != null) {
                billingHelper.endConnection();
                billingHelper = null;
            }
        } catch (Exception e) {
            ErrorLogger.logError(LOG_PREFIX, "stopBillingHelper: ", e, TAG);
        }
    }

    /**
     * Resets the shared product state before connecting, so startPurchase waits for the new
     * result. If construction or connection throws, the state is marked loaded with a null list,
     * so purchases fall to the unavailable path instead of waiting.
     */
    public final void initBillingHelper() {
        try {
            skuDetailsList = null;
            productsLoaded = false;
            billingHelper = new BillingManager(context, LOG_PREFIX, this);
            billingHelper.startConnection(BillingManager.featureSkus, null, null, null);
        } catch (Exception e) {
            productsLoaded = true;
            ErrorLogger.logError(LOG_PREFIX, "initBillingHelper: ", e, TAG);
        }
    }

    public final void launchPurchase(String featureSku, String featureName) {
        List<SkuDetails> details = this.skuDetailsList;
        boolean result = false;
        // Without a product list, the user is told purchases are unavailable, the progress is
        // dismissed, and billing is restarted. The next attempt can then use a freshly loaded
        // list.
        if (details == null) {
            Log.d(TAG, LOG_PREFIX + "launchPurchase: detail list is null");
            Toast.makeText(context, context.getResources().getString(R.string.donate_unavailable_now), Toast.LENGTH_SHORT).show();
            progressHelper.dismiss();
            stopBillingHelper();
            initBillingHelper();
            return;
        }
        Iterator<SkuDetails> iterator = skuDetailsList.iterator();
        while (iterator.hasNext()) {
            SkuDetails detail = (SkuDetails) iterator.next();
            // The first detail whose a() value equals featureSku is used. A match with no billing
            // helper still ends the search but leaves result false, giving the unavailable toast.
            if (featureSku.equals(detail.a())) {
                if (billingHelper != null) {
                    Toast.makeText(context, context.getString(R.string.purchasing_for_ps_feature_only, featureName), Toast.LENGTH_LONG).show();
                    billingHelper.launchPurchase(this, detail);
                    result = true;
                }
                break;
            }
        }

        if (!result) {
            Toast.makeText(context, context.getResources().getString(R.string.donate_unavailable_now), Toast.LENGTH_SHORT).show();
        }
        // Progress is dismissed 1000 ms after a launched purchase, giving the purchase screen time
        // to appear. It is dismissed immediately when nothing was launched.
        long delayMillis = 0;
        if (result) {
            delayMillis = 1000;
        }
        progressHelper.handler.postDelayed(new ProgressDismissTask(progressHelper), delayMillis);
    }
}
