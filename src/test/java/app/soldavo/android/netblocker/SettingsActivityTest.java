/*
 * Exercises SettingsActivity's paid features under Robolectric: taps on a gated feature lead to a
 * purchase attempt without a purchase or trial, to a buy-or-try dialog during a trial, and to a
 * direct toggle once purchased. Purchases and trial times are written to preferences by the test,
 * and the activity's preference observer updates its switches after an idle. The static helpers
 * here (launch, click, idle, prefs, latestDialog, startTrial) are reused by ScheduleTest. All
 * state lives in the application's preferences and content provider, and the tests inspect it
 * directly as well as through the views.
 */
package app.soldavo.android.netblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import app.gallery.AlbumFolder;
import app.prefs.AppsProviderContract;
import app.prefs.PreferenceStore;
import app.soldavo.android.netblocker.appwidget.XWidgetProvider;
import app.soldavo.android.netblocker.setting.SettingsActivity;
import group.GroupManager;
import group.GroupsDatabase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** Settings screen: paid features behind purchase / free trial, ads, light mode, profiles, groups. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Each call builds a new PreferenceStore over the application, and it sees the same stored
     * values the activity writes.
     */
    static PreferenceStore prefs() {
        return new PreferenceStore(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs every task already queued on the main looper, so posted work and preference observers
     * finish before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ActivityController<SettingsActivity> launch() {
        // setup moves the activity through create, start and resume; the idle then runs whatever
        // start-up posted.
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle();
        return c;
    }

    static void click(SettingsActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * A trial is set on two clocks, elapsed realtime and wall time, plus its total length. The
     * trial-end test moves both expiries back to end it, while ScheduleTest moves only the
     * wall-clock one.
     */
    static void startTrial(PreferenceStore p, long millis) {
        p.setFreeTrialExpiredRunningTime(SystemClock.elapsedRealtime() + millis);
        p.setFreeTrialExpiredTime(System.currentTimeMillis() + millis);
        p.setFreeTrialPeriodTotal(millis);
    }

    static AlertDialog latestDialog() {
        // TimePickerDialog extends AlertDialog, so pickTime's picker also passes through this
        // cast.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void paidFeatureNeedsPurchaseOrTrial() {
        PreferenceStore p = prefs();
        SettingsActivity a = launch().get();
        // no purchase, no trial: the tap leads to the purchase, which the billing stand-in refuses
        click(a, R.id.auto_block_new_apps_layout);
        assertFalse(p.isAutoBlockNewApps());
        // The refused purchase leaves both the stored flag and the switch off.
        assertFalse(a.autoBlockNewAppsSwitch.isChecked());
        assertTrue(ShadowToast.showedToast(a.getString(R.string.donate_unavailable_now)));

        // the purchase (the test's own call) turns the feature on through the observer
        p.setPurchasedAutoBlockNewApps(true);
        // The idle lets the observer react to the purchase flag.
        idle();
        assertTrue(p.isAutoBlockNewApps());
        assertTrue(a.autoBlockNewAppsSwitch.isChecked());
        click(a, R.id.auto_block_new_apps_layout);
        assertFalse(p.isAutoBlockNewApps());
        click(a, R.id.auto_block_new_apps_layout);
        assertTrue(p.isAutoBlockNewApps());
        // The flag is stored as the string "true".
        assertEquals("true", p.getString("is_auto_block_new_apps"));

        // running free trial: the buy-or-try dialog, "Free trial" turns it on
        startTrial(p, TimeUnit.HOURS.toMillis(1));
        // During the trial, a feature without a purchase shows the buy-or-try dialog instead of a
        // purchase.
        click(a, R.id.view_blocked_data_usage_layout);
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(p.isViewBlockedDataUsage());
        assertTrue(a.viewBlockedDataUsageSwitch.isChecked());
    }

    @Test
    public void trialEndTurnsUnpurchasedFeaturesOff() {
        PreferenceStore p = prefs();
        p.setPurchasedAutoBlockNewApps(true);
        p.setAutoBlockNewApps(true);
        p.setViewBlockedDataUsage(true);
        p.setBlockPerNetworkType(true);
        p.setQuickSettings(true);
        // Profile 5 is marked current so the trial-end reset to -1 can be seen.
        p.setCurrentProfileId(5);
        startTrial(p, TimeUnit.HOURS.toMillis(1));
        ActivityController<SettingsActivity> c = launch();
        // checkDefaultGroups creates the default groups; together with "Games" the count is 3.
        c.get().groupManager.checkDefaultGroups();
        ContentValues group = new ContentValues();
        group.put("name", "Games");
        c.get().getContentResolver().insert(AppsProviderContract.APP_GROUPS_URI, group);
        assertEquals(3, new GroupsDatabase(c.get()).getGroups(true, -1).size());
        // While the trial runs, the label reads as the free-trial text.
        assertEquals(c.get().getString(R.string.free_trial), c.get().viewBlockedDataUsageLabel.getText().toString());

        // the trial runs out: the next resume switches off what is not purchased
        p.setFreeTrialExpiredRunningTime(SystemClock.elapsedRealtime() - 1);
        p.setFreeTrialExpiredTime(System.currentTimeMillis() - 1);
        // Going through pause and resume runs the resume check against the expired trial.
        c.pause().resume();
        idle();
        assertFalse(p.isViewBlockedDataUsage());
        assertFalse(p.isBlockPerNetworkType());
        assertFalse(p.isQuickSettings());
        // Auto-blocking stays on because it is purchased; the unpurchased features are turned off.
        assertTrue(p.isAutoBlockNewApps());
        assertEquals(-1, p.getCurrentProfileId());
        // One of the three groups is removed when the trial ends.
        assertEquals(2, new GroupsDatabase(c.get()).getGroups(true, -1).size());
        // The trial total is reset to 0.
        assertEquals(0, p.getLong("free_trial_period_total"));
        assertEquals(c.get().getString(R.string.paid_feature), c.get().viewBlockedDataUsageLabel.getText().toString());
        assertFalse(c.get().viewBlockedDataUsageSwitch.isChecked());

        // a revoked purchase after the trial: the observer turns the feature off
        p.setPurchasedAutoBlockNewApps(false);
        idle();
        assertFalse(p.isAutoBlockNewApps());
        assertFalse(c.get().autoBlockNewAppsSwitch.isChecked());
    }

    @Test
    public void watchAdForTrialGrantsNothingWithoutFill() {
        PreferenceStore p = prefs();
        SettingsActivity a = launch().get();
        String info = a.freeTrialInfo.getText().toString();
        int toasts = ShadowToast.shownToastCount();
        click(a, R.id.extend_free_trial_period_layout);
        // This moves the main looper's clock forward 30 seconds, so delayed tasks from the ad
        // request run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(p.isFreeTrialExpired());
        assertTrue(p.getFreeTrialExpiredRunningTime() <= SystemClock.elapsedRealtime());
        // The trial info text and the toast count are unchanged, so nothing was granted.
        assertEquals(info, a.freeTrialInfo.getText().toString());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void showAndHideAds() {
        PreferenceStore p = prefs();
        SettingsActivity a = launch().get();
        // Ads are shown by default.
        assertTrue(a.showAdsSwitch.isChecked());
        // watch an ad to hide ads: no fill, so no ad-free hours
        click(a, R.id.show_ads_layout);
        a.hideAdsDialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(p.isShowAds());
        // -1 means no ad-free period has been set.
        assertEquals(-1, p.getHideAdsExpirationTime());
        // the hide-ads purchase: unavailable with the billing stand-in
        a.hideAdsDialog.dismiss();
        click(a, R.id.show_ads_layout);
        a.hideAdsDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button is the hide-ads purchase.
        idle();
        assertTrue(ShadowToast.showedToast(a.getString(R.string.donate_unavailable_now)));
        assertTrue(p.isShowAds());

        // purchased: ads go off, a tap turns them on again and another off directly
        p.setPurchasedHideAds(true);
        // The idle lets the observer switch ads off after the purchase.
        idle();
        assertFalse(p.isShowAds());
        assertFalse(a.showAdsSwitch.isChecked());
        click(a, R.id.show_ads_layout);
        assertTrue(p.isShowAds());
        // Turning ads back on also records that the ads were not hidden by watching an ad.
        assertEquals("false", p.getString("hide_ads_by_watch_ad"));
        click(a, R.id.show_ads_layout);
        assertFalse(p.isShowAds());

        // an ad-free period still running, not purchased: "No" (DisableHideAdsListener) hides ads
        p.setPurchasedHideAds(false);
        p.setShowAds(true);
        // The expiry is stored as a string of epoch milliseconds.
        p.putString("hide_ads_expiration_time", Long.toString(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(2)));
        idle();
        // The previous dialog is dismissed so the next tap creates a new one, and the field then
        // points at it.
        a.hideAdsDialog.dismiss();
        click(a, R.id.show_ads_layout);
        a.hideAdsDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(p.isShowAds());
        assertFalse(a.showAdsSwitch.isChecked());
        // the ad-free period over: the next screen shows ads again
        p.putString("hide_ads_expiration_time", Long.toString(System.currentTimeMillis() - 1));
        // A new activity checks the expiry at start-up and turns ads back on.
        assertTrue(launch().get().showAdsSwitch.isChecked());
        assertTrue(p.isShowAds());
    }

    @Test
    public void lightModeRecreatesWithLightTheme() {
        PreferenceStore p = prefs();
        ActivityController<SettingsActivity> c = launch();
        SettingsActivity before = c.get();
        // The dark theme is the default.
        assertEquals(R.style.AppThemeDark, before.getThemeResId());
        click(before, R.id.light_mode_layout);
        assertEquals("true", p.getString("is_light_mode"));
        // The light-mode tap recreates the activity, so the controller now holds a new instance.
        SettingsActivity after = c.get();
        assertNotSame(before, after);
        assertEquals(R.style.AppThemeLight, after.getThemeResId());
        assertTrue(after.lightModeSwitch.isChecked());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        click(launch().get(), R.id.about_layout);
        AlertDialog d = latestDialog();
        assertTrue(d.isShowing());
        assertEquals("NetBlocker", shadowOf(d).getTitle().toString());
        // The message has to contain the version name.
        assertTrue(shadowOf(d).getMessage().toString().contains("1.55"));
    }

    /**
     * Both test packages get the same uid 10100; use_vpn is the blocking flag that profiles save
     * and restore.
     */
    static void insertApp(String pkg, int useVpn) {
        ContentValues v = new ContentValues();
        v.put("uid", 10100);
        v.put("name", pkg);
        v.put("package", pkg);
        v.put("use_vpn", useVpn);
        RuntimeEnvironment.getApplication().getContentResolver().insert(AppsProviderContract.APPS_URI, v);
    }

    /**
     * Reads one column of the first row for the package; an unknown package leaves the cursor
     * empty and getInt then fails.
     */
    static int appFlag(String pkg, String column) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(AppsProviderContract.APPS_URI,
                null, "package=?", new String[]{pkg}, null)) {
            c.moveToFirst();
            return c.getInt(c.getColumnIndexOrThrow(column));
        }
    }

    @Test
    public void saveAndApplyProfile() throws Exception {
        PreferenceStore p = prefs();
        p.setPurchasedProfiles(true);
        p.setPurchasedProfilesWidget(true);
        p.setProfilesWidget(true);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // A profiles widget is created so the applied profile's name can be read from it at the
        // end.
        int widgetId = widgets.createWidget(XWidgetProvider.class, R.layout.widget_profiles);
        insertApp("org.example.mail", 1);
        insertApp("org.example.maps", 0);
        SettingsActivity a = launch().get();
        // save the current blocking as profile "Work"
        click(a, R.id.profiles_layout);
        // In the profiles dialog, the positive button starts saving a new profile.
        a.profileManager.profilesDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog nameDialog = a.profileManager.newProfileDialog;
        ((EditText) shadowOf(nameDialog).getView()).setText("Work");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        long profileId;
        try (Cursor c = a.getContentResolver().query(AppsProviderContract.PROFILES_URI, null, "name=?",
                new String[]{"Work"}, null)) {
            assertTrue(c.moveToFirst());
            profileId = c.getLong(c.getColumnIndexOrThrow("_id"));
        }
        // the blocking changes, then the profile is applied from the list shown again
        ContentValues v = new ContentValues();
        // The same ContentValues is reused, so the second update sets both use_vpn=1 and
        // blocked_wifi=1 on the maps row.
        v.put("use_vpn", 0);
        a.getContentResolver().update(AppsProviderContract.APPS_URI, v, "package=?", new String[]{"org.example.mail"});
        v.put("use_vpn", 1);
        v.put("blocked_wifi", 1);
        a.getContentResolver().update(AppsProviderContract.APPS_URI, v, "package=?", new String[]{"org.example.maps"});
        // Item 0 is "Work", the only saved profile.
        shadowOf(a.profileManager.profilesDialog).clickOnItem(0);
        // The loop polls for up to 100 rounds of 20 ms sleep plus idle, stopping as soon as the
        // activity finishes, because applying the profile completes only later.
        for (int i = 0; i < 100 && !a.isFinishing(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(a.isFinishing());
        assertEquals(1, appFlag("org.example.mail", "use_vpn"));
        assertEquals(0, appFlag("org.example.maps", "use_vpn"));
        // blocked_wifi goes back to 0 because it was 0 when the profile was saved.
        assertEquals(0, appFlag("org.example.maps", "blocked_wifi"));
        assertEquals(profileId, p.getCurrentProfileId());
        assertEquals(a.getString(R.string.applied_the_profile_successfully), ShadowToast.getTextOfLatestToast());
        // the VPN is off, and the profiles widget shows the applied profile all the same
        TextView widgetText = widgets.getViewFor(widgetId).findViewById(R.id.tv_widget_profile);
        assertEquals("Work", widgetText.getText().toString());
    }

    @Test
    public void createGroupBehindGate() {
        PreferenceStore p = prefs();
        SettingsActivity a = launch().get();
        // Collects the listener callbacks in the order they happen.
        final List<String> calls = new ArrayList<>();
        GroupManager.Listener listener = new GroupManager.Listener() {
            public void onNameChanged(String errorMsg) { calls.add("error"); }
            public void onGroupSaved(AlbumFolder group) { calls.add("saved"); }
            public void onDismissed() { }
            public void onUpgradeRequired() { calls.add("upgrade"); }
        };
        a.groupManager.showCreateGroupDialog(true, p, listener);
        // Without a purchase, the only callback is onUpgradeRequired, and no dialog is created.
        assertEquals("[upgrade]", calls.toString());
        assertNull(a.groupManager.createGroupDialog);

        p.setPurchasedCreateGroup(true);
        idle();
        click(a, R.id.create_group_layout);
        AlertDialog dialog = a.groupManager.createGroupDialog;
        ((EditText) shadowOf(dialog).getView()).setText("Games");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        try (Cursor c = a.getContentResolver().query(AppsProviderContract.APP_GROUPS_URI, null, "name=?",
                new String[]{"Games"}, null)) {
            assertEquals(1, c.getCount());
        }
        // Saving a group finishes the activity and returns the new AlbumFolder under
        // "result_data".
        assertTrue(a.isFinishing());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("Games", ((AlbumFolder) result.getParcelableExtra("result_data")).name);
    }
}
