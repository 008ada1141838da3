/*
 * Settings are read and written as strings through a content provider, one row per key. Each
 * getter builds a per-key URI, reads the "value" column as a string and parses it; each setter
 * formats its value as text and passes it to putString, which tries an update first and inserts
 * only when no row matched. An absent or unparseable value falls back to null for strings, -1 for
 * numbers and a per-key default for booleans, and several getters map -1 on again (status to 2,
 * counts and options to 0). Resolver errors are logged and swallowed, so callers never see an
 * exception and a failed write leaves the old value. The context is the only state: nothing is
 * cached, and every call reaches the provider.
 */
package app.prefs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

/**
 * Settings of the app, one row per key in the provider's preference table, every value stored as a
 * string. Each read and write goes through the provider (the app runs in several processes), so a
 * write notifies PREFERENCE_URI/{insert|update}/key/value to the observers.
 */
public class PreferenceStore {

    public static final String TAG = "PreferenceStore:";

    /**
     * Each call gets a fresh ContentResolver from this context, so every getter returns the
     * provider's current row rather than a copy held here.
     */
    private final Context context;

    public PreferenceStore(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    // ---------------------------------------------------------------- generic access

    /**
     * Returns the stored string, or null when the key was never written.
     */
    public String getString(String key) {
        String value = null;
        Cursor cursor = null;
        try {
            // The key travels only in the URI path; projection, selection, arguments and sort
            // order are all null.
            cursor = context.getContentResolver().query(keyUri(key), null, null, null, null);
            // Only the first row is read; a null or empty cursor leaves value null, exactly like a
            // key that was never written.
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws when the provider returns no "value" column, and
                // the catch below turns that into a null result.
                value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
            }
        } catch (Exception e) {
            // Any failure is logged and null is returned, so callers cannot tell a provider error
            // from an unset key.
            Log.e("appdev_netblocker", TAG + "getString: " + key + ": " + e);
        } finally {
            // Closed in finally so the cursor is released even when reading the column throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return value;
    }

    /**
     * Updates the key's row, or inserts it when there is none.
     */
    public void putString(String key, String value) {
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("value", value);
            // update returns the number of rows changed, so fewer than one means this key has no
            // row yet. First write of "vpn_status": 0 rows updated, so the insert follows; a
            // second write updates 1 row and stops here.
            if (resolver.update(keyUri(key), values, null, null) < 1) {
                // The key column is added only for the insert, since the update finds its row
                // through the URI alone.
                values.put("_key", key);
                resolver.insert(keyUri(key), values);
            }
        } catch (Exception e) {
            Log.e("appdev_netblocker", TAG + "putString: " + key + ": " + e);
        }
    }

    /**
     * Returns -1 when the key is unset or not a number.
     */
    public int getInt(String key) {
        try {
            // Integer.parseInt(null) throws, so an unset key ends in the catch just like "abc" or
            // an overflowing "3000000000"; a stored "-1" also returns -1 and reads the same as
            // unset.
            return Integer.parseInt(getString(key));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns -1 when the key is unset or not a number.
     */
    public long getLong(String key) {
        try {
            // Same rule as getInt, for long values: null, non-numeric or overflowing text gives
            // -1.
            return Long.parseLong(getString(key));
        } catch (Exception e) {
            return -1;
        }
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key);
        // An empty string counts as unset. Otherwise Boolean.parseBoolean accepts only
        // case-insensitive "true", so "yes" reads false even when defaultValue is true.
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        return Boolean.parseBoolean(value);
    }

    /**
     * Writes "true"/"false" only when the value (unset reads as defaultValue) changes, so the
     * observers hear of real changes only; returns true iff it changed.
     */
    private boolean setBoolean(String key, boolean value, boolean defaultValue) {
        // The comparison uses the default, so writing the default to an unset key writes nothing:
        // setShowAds(true) with no row returns false and leaves the row absent.
        if (getBoolean(key, defaultValue) == value) {
            return false;
        }
        putString(key, Boolean.toString(value));
        return true;
    }

    private void setInt(String key, int value) {
        putString(key, Integer.toString(value));
    }

    private void setLong(String key, long value) {
        putString(key, Long.toString(value));
    }

    private static Uri keyUri(String key) {
        // The key is appended unencoded, so each key used here must stay a single path segment.
        return Uri.parse(AppsProviderContract.PREFERENCE_URI.toString() + "/" + key);
    }

    // ---------------------------------------------------------------- VPN state

    /**
     * 1 running, 2 stopped, 3 suspended, 4 connecting. Unset reads as stopped.
     */
    public int getVpnStatus() {
        int status = getInt("vpn_status");
        // Only -1 (unset or unparseable) becomes 2; any other stored number is returned unchanged,
        // even one outside 1 to 4.
        return status == -1 ? 2 : status;
    }

    public void setVpnStatus(int status) {
        setInt("vpn_status", status);
    }

    /**
     * 0 when the per-network-type blocking is off (the use_vpn column applies), else the active
     * network: 1 wifi, 2 mobile (0 when neither).
     */
    public int getNetworkType() {
        // Math.max turns any negative result of FeatureUtils.getActiveNetworkType into 0.
        return isBlockPerNetworkType() ? Math.max(0, FeatureUtils.getActiveNetworkType(context)) : 0;
    }

    /**
     * Number of apps the running VPN blocks; 0 when unset. Written with the "unblocked_apps" count.
     */
    public int getBlockedAppsCount() {
        int count = getInt("blocked_apps_count");
        // A negative value, including the -1 of an unset key, reads as 0 apps.
        return count < 0 ? 0 : count;
    }

    public void setBlockedAppsCount(int count) {
        setInt("blocked_apps_count", count);
    }

    public void setUnblockedAppsCount(int count) {
        // Stored under the key "unblocked_apps", which does not follow the setter's name.
        setInt("unblocked_apps", count);
    }

    // ---------------------------------------------------------------- feature switches

    public boolean isBlockPerNetworkType() {
        return getBoolean("is_block_per_network_type", false);
    }

    public boolean setBlockPerNetworkType(boolean on) {
        return setBoolean("is_block_per_network_type", on, false);
    }

    public boolean isViewBlockedDataUsage() {
        return getBoolean("is_view_blocked_data_usage", false);
    }

    public boolean setViewBlockedDataUsage(boolean on) {
        return setBoolean("is_view_blocked_data_usage", on, false);
    }

    public boolean isAutoBlockNewApps() {
        return getBoolean("is_auto_block_new_apps", false);
    }

    public boolean setAutoBlockNewApps(boolean on) {
        return setBoolean("is_auto_block_new_apps", on, false);
    }

    public boolean isBlockScheduler() {
        return getBoolean("is_block_scheduler", false);
    }

    public boolean setBlockScheduler(boolean on) {
        return setBoolean("is_block_scheduler", on, false);
    }

    public boolean isQuickSettings() {
        return getBoolean("is_quick_settings", false);
    }

    public boolean setQuickSettings(boolean on) {
        return setBoolean("is_quick_settings", on, false);
    }

    public boolean isProfilesWidget() {
        return getBoolean("is_profiles_widget", false);
    }

    public boolean setProfilesWidget(boolean on) {
        return setBoolean("is_profiles_widget", on, false);
    }

    public boolean isLightMode() {
        return getBoolean("is_light_mode", false);
    }

    public boolean setLightMode(boolean on) {
        return setBoolean("is_light_mode", on, false);
    }

    public boolean isSuspendWhenNoNetwork() {
        // Reads false until a row holding "true" exists.
        return getBoolean("suspend_when_no_network", false);
    }

    public boolean isAppMonitor() {
        return getBoolean("is_app_monitor", false);
    }

    public boolean setAppMonitor(boolean on) {
        return setBoolean("is_app_monitor", on, false);
    }

    // ---------------------------------------------------------------- purchases

    public boolean isPurchasedAutoBlockNewApps() {
        // Each purchase flag is written through setBoolean, so its setter returns true only when
        // the stored state actually flips, letting a caller react once per change.
        return getBoolean("is_purchased_auto_block_new_apps", false);
    }

    public boolean setPurchasedAutoBlockNewApps(boolean purchased) {
        return setBoolean("is_purchased_auto_block_new_apps", purchased, false);
    }

    public boolean isPurchasedViewBlockedDataUsage() {
        return getBoolean("is_purchased_view_blocked_data_usage", false);
    }

    public boolean setPurchasedViewBlockedDataUsage(boolean purchased) {
        return setBoolean("is_purchased_view_blocked_data_usage", purchased, false);
    }

    public boolean isPurchasedBlockPerNetworkType() {
        return getBoolean("is_purchased_block_per_network_type", false);
    }

    public boolean setPurchasedBlockPerNetworkType(boolean purchased) {
        return setBoolean("is_purchased_block_per_network_type", purchased, false);
    }

    public boolean isPurchasedProfiles() {
        return getBoolean("is_purchased_profiles", false);
    }

    public boolean setPurchasedProfiles(boolean purchased) {
        return setBoolean("is_purchased_profiles", purchased, false);
    }

    public boolean isPurchasedQuickSettings() {
        return getBoolean("is_purchased_quick_settings", false);
    }

    public boolean setPurchasedQuickSettings(boolean purchased) {
        return setBoolean("is_purchased_quick_settings", purchased, false);
    }

    public boolean isPurchasedProfilesWidget() {
        return getBoolean("is_purchased_profiles_widget", false);
    }

    public boolean setPurchasedProfilesWidget(boolean purchased) {
        return setBoolean("is_purchased_profiles_widget", purchased, false);
    }

    public boolean isPurchasedBlockScheduler() {
        return getBoolean("is_purchased_block_scheduler", false);
    }

    public boolean setPurchasedBlockScheduler(boolean purchased) {
        return setBoolean("is_purchased_block_scheduler", purchased, false);
    }

    public boolean isPurchasedHideAds() {
        return getBoolean("is_purchased_hide_ads", false);
    }

    public boolean setPurchasedHideAds(boolean purchased) {
        return setBoolean("is_purchased_hide_ads", purchased, false);
    }

    public boolean isPurchasedCreateGroup() {
        return getBoolean("is_purchased_create_group", false);
    }

    public boolean setPurchasedCreateGroup(boolean purchased) {
        return setBoolean("is_purchased_create_group", purchased, false);
    }

    /**
     * Written "true" by BillingManager only when the donation purchase is found.
     */
    public boolean isDonated() {
        // Any stored text other than case-insensitive "true" reads as not donated.
        return getBoolean("purchased_donate", false);
    }

    // ---------------------------------------------------------------- free trial

    public long getFreeTrialExpiredRunningTime() {
        return getLong("free_trial_expired_running_time");
    }

    public void setFreeTrialExpiredRunningTime(long elapsedRealtime) {
        setLong("free_trial_expired_running_time", elapsedRealtime);
    }

    public void setFreeTrialExpiredTime(long wallTime) {
        setLong("free_trial_expired_time", wallTime);
    }

    public void setFreeTrialPeriodTotal(long millis) {
        setLong("free_trial_period_total", millis);
    }

    /**
     * The trial (granted only by rewarded ads) has run out, or was never granted. Both expiry
     * clocks must still lie ahead: the elapsed-realtime one (immune to wall-clock changes) and the
     * wall-clock one (which survives a reboot, when elapsed realtime restarts from zero).
     */
    public boolean isFreeTrialExpired() {
        long runningExpiry = getFreeTrialExpiredRunningTime();
        long wallExpiry = getLong("free_trial_expired_time");
        // An unset key reads -1, which is never ahead of either clock, so a trial that was never
        // granted counts as expired. Example: with runningExpiry 5,000,000 and elapsedRealtime
        // 4,000,000 the first test passes, but if the wall clock is already past wallExpiry the
        // second test still reports expired.
        return runningExpiry <= SystemClock.elapsedRealtime() || wallExpiry <= System.currentTimeMillis();
    }

    // ---------------------------------------------------------------- ads

    public boolean isShowAds() {
        // The default is true, so ads show until "false" is stored; setShowAds uses the same
        // default when deciding whether to write.
        return getBoolean("show_ads", true);
    }

    public boolean setShowAds(boolean show) {
        return setBoolean("show_ads", show, true);
    }

    public long getHideAdsExpirationTime() {
        return getLong("hide_ads_expiration_time");
    }

    public void setHideAdsByWatchAd(boolean hide) {
        // Written unconditionally, unlike setBoolean, so each call reaches the provider and
        // notifies even when the value is unchanged.
        putString("hide_ads_by_watch_ad", Boolean.toString(hide));
    }

    public boolean isShowAdsGuideTip() {
        return getBoolean("show_ads_guide_tip", false);
    }

    public void setShowAdsGuideTip(boolean show) {
        putString("show_ads_guide_tip", Boolean.toString(show));
    }

    /**
     * Option of the banner ad request: the donated state, as for the interstitial ad.
     */
    public boolean getAdRequestOption() {
        // Returns the same donated flag that isDonated reads.
        return isDonated();
    }

    public void setShowAdsTip(boolean show) {
        putString("show_ads_tip", Boolean.toString(show));
    }

    public void setOpenAppCountForAds(int count) {
        setInt("open_app_count_for_ads", count);
    }

    public void setTipChangeLastTimeForAds(long time) {
        setLong("tip_change_last_time_for_ads", time);
    }

    // ---------------------------------------------------------------- tips and dialogs

    public void setShowDonateTip(boolean show) {
        putString("show_donate_tip", Boolean.toString(show));
    }

    public void setOpenAppCount(int count) {
        setInt("open_app_count", count);
    }

    public void setTipChangeLastTime(long time) {
        setLong("tip_change_last_time", time);
    }

    public boolean isDonateClicked() {
        return getBoolean("clicked_donate_tip", false);
    }

    public void setDonateClicked(boolean clicked) {
        putString("clicked_donate_tip", Boolean.toString(clicked));
    }

    public void setShowGuideTip(boolean show) {
        putString("show_guide_tip", Boolean.toString(show));
    }

    /**
     * Only an explicit "false" hides the trial tip.
     */
    public boolean isShowTrialTip() {
        // Because of getBoolean, an empty or missing value shows the tip, while any stored text
        // other than case-insensitive "true" hides it.
        return getBoolean("show_trial_tip", true);
    }

    public void setShowAlwaysOnTip(boolean show) {
        putString("show_always_on_tip", Boolean.toString(show));
    }

    public void setShowBatteryOptimizationTip(boolean show) {
        putString("show_ignore_battery_optimization_tip", Boolean.toString(show));
    }

    public void setAppMonitorShowSettingsGuideDialog(boolean show) {
        putString("app_monitor_show_settings_guide_dialog", Boolean.toString(show));
    }

    public void setShowAppMonitorBadge(boolean show) {
        putString("show_app_monitor_badge", Boolean.toString(show));
    }

    // ---------------------------------------------------------------- app list

    /**
     * 0 all apps, 1 recent, 3 system only, 4 launchable only; unset reads as 0.
     */
    public int getShowOption() {
        int option = getInt("show_option");
        // Negative values map to 0; any other number is returned as stored, including ones not
        // listed above.
        return option < 0 ? 0 : option;
    }

    public void setShowOption(int option) {
        setInt("show_option", option);
    }

    /**
     * 0 blocked apps first, 1 unblocked apps first; unset reads as 0.
     */
    public int getShowOnTop() {
        int showOnTop = getInt("show_on_top");
        // As with getShowOption, only negative values map to 0.
        return showOnTop < 0 ? 0 : showOnTop;
    }

    public void setShowOnTop(int showOnTop) {
        setInt("show_on_top", showOnTop);
    }

    public boolean isShowAppGroups() {
        return getBoolean("show_app_groups", false);
    }

    public void setInstalledAppsHashCode(int hashCode) {
        setInt("installed_apps_hash_code", hashCode);
    }

    public boolean needsReloadAppList() {
        return getBoolean("needs_reload_app_list", false);
    }

    public void setNeedsReloadAppList(boolean reload) {
        // Written directly, so the row is rewritten even when the flag already holds this value.
        putString("needs_reload_app_list", Boolean.toString(reload));
    }

    /**
     * Row id of the profile applied last; -1 when none was applied.
     */
    public long getCurrentProfileId() {
        // Relies on getLong's -1 for an unset or unparseable key to mean no profile.
        return getLong("current_profile_id");
    }

    public void setCurrentProfileId(long profileId) {
        setLong("current_profile_id", profileId);
    }
}
