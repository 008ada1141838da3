package app.prefs;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import app.gallery.AlbumFolder;
import app.gallery.MediaItem;
import app.soldavo.android.netblocker.R;
import app.soldavo.android.netblocker.appwidget.XWidgetProvider;
import app.soldavo.android.netblocker.quicksetting.XTileService;
import applist.AppListManager;
import group.GroupManager;
import group.GroupsDatabase;
import profile.ProfileManager;
import scheduler.BlockSchedulerManager;

/**
 * Platform checks, installed-app helpers, formatting, and the switch-off of paid features whose
 * purchase and free trial are both gone.
 */
public final class FeatureUtils {

	public static final String LOG_PREFIX = "FeatureUtils: ";

	private static final String TAG = "appdev_netblocker";

	private FeatureUtils() {
	}

	// ------------------------------------------------------------------ installed apps

	/**
	 * Never null: an unknown package gives back its package name.
	 */
	public static String getAppLabel(Context context, String packageName) {
		try {
			PackageManager pm = context.getPackageManager();
			return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
		} catch (Exception e) {
			return packageName;
		}
	}

	/**
	 * Returns -1 when the package is unknown.
	 */
	public static int getUid(Context context, String packageName) {
		try {
			return context.getPackageManager().getApplicationInfo(packageName, 0).uid;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Returns null when the package is unknown, or the default icon when useDefault is set.
	 */
	public static Drawable getAppIcon(Context context, String packageName, boolean useDefault) {
		PackageManager pm = context.getPackageManager();
		try {
			return pm.getApplicationIcon(packageName);
		} catch (Exception e) {
			return useDefault ? pm.getDefaultActivityIcon() : null;
		}
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns null when the package manager fails.
	 */
	public static List<ApplicationInfo> getInstalledApps(Context context) {
		try {
			return context.getPackageManager().getInstalledApplications(0);
		} catch (Exception e) {
			Log.e(TAG, LOG_PREFIX + "getInstalledApps: " + e);
			return null;
		}
	}

	/**
	 * One row per installed app, never null, in the default group of its kind. With keepSettings
	 * the block flags, group (while it exists), selection time and warning flag of the rows
	 * already in the table are kept; apps not yet in the table are then new and get auto-blocked
	 * when that feature is on.
	 */
	public static ArrayList<MediaItem> buildAppInfoList(Context context, AppListManager appListManager,
			GroupsDatabase groupsDatabase, PreferenceStore preferences, List<ApplicationInfo> installedApps,
			boolean keepSettings, boolean unused) {
		ArrayList<MediaItem> apps = new ArrayList<>();
		HashMap<String, MediaItem> oldApps = new HashMap<>();
		if (keepSettings && appListManager != null) {
			for (MediaItem app : appListManager.getApps()) {
				oldApps.put(app.packageName, app);
			}
		}
		HashSet<Long> groupIds = null;
		if (groupsDatabase != null) {
			groupIds = new HashSet<>();
			for (AlbumFolder group : groupsDatabase.getGroups(true, 1001)) {
				groupIds.add(group.folderId);
			}
		}
		boolean autoBlock = keepSettings && isAutoBlockNewAppsOn(preferences);
		PackageManager pm = context.getPackageManager();
		for (ApplicationInfo info : installedApps) {
			MediaItem app = newAppItem(pm, info);
			MediaItem old = oldApps.get(info.packageName);
			if (old != null) {
				// a group that no longer exists falls back to the default group
				if (old.groupId != 0 && (groupIds == null || groupIds.contains(old.groupId))) {
					app.groupId = old.groupId;
				}
				app.netBlocked = old.netBlocked;
				app.wifiBlocked = old.wifiBlocked;
				app.mobileBlocked = old.mobileBlocked;
				app.selectedLastTime = old.selectedLastTime;
				app.showingWarning = old.showingWarning;
			} else if (autoBlock) {
				setAllBlocked(app);
			}
			apps.add(app);
		}
		return apps;
	}

	/**
	 * Independent of the list order; -1 is avoided, since it stands for "unset".
	 */
	public static int getAppsHashCode(List<ApplicationInfo> installedApps) {
		int hashCode = 0;
		for (ApplicationInfo info : installedApps) {
			hashCode += (info.packageName + info.uid).hashCode();
		}
		return hashCode == -1 ? 0 : hashCode;
	}

	/**
	 * Handles a PACKAGE_ADDED/REMOVED broadcast: a new package gets a row (blocked on all networks
	 * when auto-block of new apps is on and purchased or in the free trial), a removed one loses
	 * it. Both MainActivity and the VPN service receive the broadcast, so a second call finds
	 * nothing to do. A written row notifies APPS_URI, which reloads the list and the VPN rules.
	 */
	public static void handlePackageChange(Context context, AppListManager appListManager, PreferenceStore preferences,
			NotificationHelper notificationHelper, boolean added, Intent intent) {
		if (intent == null || intent.getData() == null) {
			return;
		}
		String packageName = intent.getData().getSchemeSpecificPart();
		boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
		Log.d(TAG, LOG_PREFIX + "handlePackageChange: " + packageName + ", added=" + added + ", replacing=" + replacing);
		if (packageName == null) {
			return;
		}
		boolean known = hasAppRow(appListManager, packageName);
		if (added) {
			if (known) {
				return;
			}
			ApplicationInfo info;
			try {
				info = context.getPackageManager().getApplicationInfo(packageName, 0);
			} catch (Exception e) {
				Log.e(TAG, LOG_PREFIX + "handlePackageChange: " + e);
				return;
			}
			MediaItem app = newAppItem(context.getPackageManager(), info);
			if (!replacing && isAutoBlockNewAppsOn(preferences)) {
				setAllBlocked(app);
			}
			appListManager.insertApp(true, app);
		} else {
			if (replacing || !known) {
				return;
			}
			appListManager.deleteApp(true, packageName);
		}
		List<ApplicationInfo> installedApps = getInstalledApps(context);
		if (installedApps != null) {
			preferences.setInstalledAppsHashCode(getAppsHashCode(installedApps));
		}
	}

	private static boolean hasAppRow(AppListManager appListManager, String packageName) {
		Cursor cursor = null;
		try {
			cursor = appListManager.context.getContentResolver().query(AppsProviderContract.APPS_URI,
					new String[]{"app_id"}, "package=?", new String[]{packageName}, null);
			return cursor != null && cursor.moveToFirst();
		} catch (Exception e) {
			Log.e(TAG, LOG_PREFIX + "hasAppRow: " + e);
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private static MediaItem newAppItem(PackageManager pm, ApplicationInfo info) {
		MediaItem app = new MediaItem(0, info.uid, pm.getApplicationLabel(info).toString(), info.packageName,
				info.packageName, (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0,
				pm.getLaunchIntentForPackage(info.packageName) != null);
		// user id of the uid (100000 uids per user)
		app.userId = info.uid / 100000;
		app.groupId = GroupManager.getDefaultGroupId(app.system);
		app.showingWarning = false;
		return app;
	}

	private static void setAllBlocked(MediaItem app) {
		app.netBlocked = true;
		app.wifiBlocked = true;
		app.mobileBlocked = true;
	}

	/**
	 * The same gate as the settings switch: on, and purchased or within the free trial.
	 */
	private static boolean isAutoBlockNewAppsOn(PreferenceStore preferences) {
		return preferences.isAutoBlockNewApps()
				&& (preferences.isPurchasedAutoBlockNewApps() || !preferences.isFreeTrialExpired());
	}

	// ------------------------------------------------------------------ paid features

	/**
	 * Once the free trial is over, switches off every paid feature that was not purchased and is
	 * still in use (so repeated calls change nothing). Returns true when a setting the running VPN
	 * depends on was changed.
	 */
	public static boolean disableUnavailableFeatures(Context context, PreferenceStore preferences,
			ProfileManager profileManager, GroupManager groupManager) {
		if (!preferences.isFreeTrialExpired()) {
			return false;
		}
		boolean vpnChanged = false;
		if (!preferences.isPurchasedAutoBlockNewApps() && preferences.isAutoBlockNewApps()) {
			preferences.setAutoBlockNewApps(false);
		}
		if (!preferences.isPurchasedViewBlockedDataUsage() && preferences.isViewBlockedDataUsage()) {
			vpnChanged |= preferences.setViewBlockedDataUsage(false);
		}
		if (!preferences.isPurchasedBlockPerNetworkType() && preferences.isBlockPerNetworkType()) {
			vpnChanged |= preferences.setBlockPerNetworkType(false);
		}
		if (!preferences.isPurchasedBlockScheduler() && preferences.isBlockScheduler()) {
			new BlockSchedulerManager(context).cancelAlarms();
			preferences.setBlockScheduler(false);
		}
		if (!preferences.isPurchasedProfiles() && profileManager != null && preferences.getCurrentProfileId() != -1) {
			profileManager.disableProfiles(context, preferences);
		}
		if (!preferences.isPurchasedProfilesWidget() && preferences.isProfilesWidget()) {
			preferences.setProfilesWidget(false);
			XWidgetProvider.updateWidgets(context);
		}
		if (!preferences.isPurchasedQuickSettings() && preferences.isQuickSettings()) {
			preferences.setQuickSettings(false);
			if (isQuickSettingsSupported()) {
				XTileService.updateTile(context);
			}
		}
		if (!preferences.isPurchasedCreateGroup() && groupManager != null
				&& new GroupsDatabase(context).getGroups(true, 1001).size() > GroupManager.DEFAULT_GROUPS.length) {
			groupManager.disableGroups();
		}
		Log.d(TAG, LOG_PREFIX + "disableUnavailableFeatures: vpnChanged=" + vpnChanged);
		return vpnChanged;
	}

	// ------------------------------------------------------------------ platform checks

	public static boolean isQuickSettingsSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}

	/**
	 * Always-on VPN exists from Android 7.0.
	 */
	public static boolean isAlwaysOnSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}

	/**
	 * The always_on_vpn_app setting can be read from Android 7.0 until Android 12 (S), which
	 * refuses it.
	 */
	public static boolean canDetectAlwaysOnVpn() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
	}

	/**
	 * True when this app is the always-on VPN; false when that cannot be read.
	 */
	public static boolean isAlwaysOnVpnEnabled(Context context) {
		try {
			return context.getPackageName().equals(
					Settings.Secure.getString(context.getContentResolver(), "always_on_vpn_app"));
		} catch (Exception e) {
			Log.e(TAG, LOG_PREFIX + "isAlwaysOnVpnEnabled: " + e);
			return false;
		}
	}

	public static boolean isBatteryOptimizationSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static boolean isIgnoringBatteryOptimizations(Context context) {
		if (!isBatteryOptimizationSupported()) {
			return false;
		}
		try {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * True when the active network is a connected Wi-Fi or mobile network.
	 */
	public static boolean hasActiveNetwork(Context context) {
		return getActiveNetworkType(context) != -1;
	}

	/**
	 * 1 Wi-Fi, 2 mobile, -1 none.
	 */
	public static int getActiveNetworkType(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) {
				return -1;
			}
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				if (info.getType() == ConnectivityManager.TYPE_WIFI) {
					return 1;
				} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
					return 2;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, LOG_PREFIX + "getActiveNetworkType: " + e);
		}
		return -1;
	}

	// ------------------------------------------------------------------ formatting

	public static String formatBytes(Context context, long bytes) {
		return Formatter.formatFileSize(context, bytes);
	}

	public static String formatTime(long timeMillis, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeMillis));
	}

	public static String getUnblockedAppsMessage(Context context, int unblockedCount, int totalApps, int blockedCount) {
		return context.getString(R.string.unblocked_apps_message_ps, unblockedCount, totalApps, blockedCount);
	}

	// ------------------------------------------------------------------ system screens

	public static void openVpnSettings(Context context, boolean newTask) {
		Intent intent = new Intent(Settings.ACTION_VPN_SETTINGS);
		if (newTask) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, LOG_PREFIX + "openVpnSettings: " + e);
		}
	}

	/**
	 * Opens the store's list of the developer's apps (app.appdev.android.*).
	 */
	public static void openDeveloperApps(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=app.appdev.android"));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			intent.setData(Uri.parse("https://play.google.com/store/search?q=app.appdev.android"));
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				Log.e(TAG, LOG_PREFIX + "openDeveloperApps: " + ex);
			}
		}
	}

	public static void showAbout(Context context) {
		String version = "";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = info.versionName;
		} catch (Exception e) {
			Log.e(TAG, LOG_PREFIX + "showAbout: " + e);
		}
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setMessage(context.getString(R.string.about_version_ps, version))
				.setPositiveButton(R.string.ok, null)
				.show();
		DialogFactory.applyButtonStyle(dialog);
	}
}
