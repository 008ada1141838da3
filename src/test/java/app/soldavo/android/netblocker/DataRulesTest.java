/*
 * Robolectric tests for the data layer. PreferenceStore writes are checked through the provider
 * URIs they notify, whose path segments carry the operation, key and value. The tests also cover
 * the default values, the purchase flags and trial expiry, and the ad decision in AdUtils.
 * AppListManager is tested for blocking by uid per network type and for the counts it returns.
 * GroupsDatabase and AlbumFolder are tested for ordering and cached counts. Each test starts with
 * every setting unset and uses the shared context and prefs fields.
 */
package app.soldavo.android.netblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import ads.AdUtils;
import app.gallery.AlbumFolder;
import app.gallery.MediaItem;
import app.prefs.AppsProviderContract;
import app.prefs.PreferenceStore;
import applist.AppListManager;
import group.GroupsDatabase;

/** Rules of the data layer (provider, settings, apps and groups tables, ad decision) the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The tests rely on every key starting unset, so the first write of a key is an insert and
     * later writes are updates.
     */
    private final PreferenceStore prefs = new PreferenceStore(context);

    /** Records every URI notified below the given one. */
    private List<Uri> observe(Uri uri) {
        final List<Uri> seen = new ArrayList<>();
        // notifyForDescendants is true because each notified URI adds operation, key and value
        // segments below PREFERENCE_URI. With a null handler, onChange runs on the notifying
        // thread, so the list is already filled when a setter returns.
        context.getContentResolver().registerContentObserver(uri, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri changed) {
                seen.add(changed);
            }
        });
        return seen;
    }

    @Test
    public void settingWritesNotifyKeyAndValueAndSettersTellRealChanges() {
        List<Uri> seen = observe(AppsProviderContract.PREFERENCE_URI);
        // Unset reads as the default: writing the default is no change and stays silent.
        assertFalse(prefs.setBlockPerNetworkType(false));
        assertFalse(prefs.setShowAds(true));
        assertTrue(seen.isEmpty());

        assertTrue(prefs.setBlockPerNetworkType(true));
        assertFalse(prefs.setBlockPerNetworkType(true));
        assertTrue(prefs.setBlockPerNetworkType(false));
        prefs.setVpnStatus(1);
        prefs.setVpnStatus(4);
        // A key's first real write is an insert and its later writes are updates. The repeated
        // true at the second call returned false, and that call added nothing to the list.
        assertEquals(Arrays.asList("insert/is_block_per_network_type/true", "update/is_block_per_network_type/false",
                "insert/vpn_status/1", "update/vpn_status/4"), tails(seen));
        // The observers switch on segment 2 and parse segment 3.
        assertEquals("is_block_per_network_type", seen.get(1).getPathSegments().get(2));
        assertFalse(Boolean.parseBoolean(seen.get(1).getPathSegments().get(3)));
        assertFalse(prefs.isBlockPerNetworkType());
        assertEquals(4, prefs.getVpnStatus());
    }

    /**
     * Drops each URI's first path segment and joins the rest with "/". For example, segments [x,
     * insert, vpn_status, 1] give "insert/vpn_status/1".
     */
    private static List<String> tails(List<Uri> uris) {
        List<String> tails = new ArrayList<>();
        for (Uri uri : uris) {
            List<String> s = uri.getPathSegments();
            tails.add(String.join("/", s.subList(1, s.size())));
        }
        return tails;
    }

    @Test
    public void unsetSettingsReadAsTheDefaultsCallersExpect() throws Exception {
        // Unset keys read as these defaults: -1 for generic ints and longs and for the profile id,
        // 2 for the VPN status, 0 for the blocked count, and true for show-ads and the trial tip.
        assertEquals(-1, prefs.getInt("unblocked_apps"));
        assertEquals(-1, prefs.getLong("free_trial_period_total"));
        assertEquals(2, prefs.getVpnStatus());
        assertEquals(-1, prefs.getCurrentProfileId());
        assertEquals(0, prefs.getBlockedAppsCount());
        assertTrue(prefs.isShowAds());
        assertTrue(prefs.isShowTrialTip());
        // Network type 0 (use_vpn column) unless the per-type blocking is on; then the active network.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // With per-type blocking off the type is 0 even on mobile. With it on, the active network
        // decides: mobile gives 2 and Wi-Fi gives 1.
        assertEquals(0, prefs.getNetworkType());
        prefs.setBlockPerNetworkType(true);
        assertEquals(2, prefs.getNetworkType());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, prefs.getNetworkType());
    }

    @Test
    public void purchasesAndTrialHoldOnlyWhenReallyGranted() {
        assertFalse(prefs.isPurchasedAutoBlockNewApps() || prefs.isPurchasedViewBlockedDataUsage()
                || prefs.isPurchasedBlockPerNetworkType() || prefs.isPurchasedProfiles()
                || prefs.isPurchasedQuickSettings() || prefs.isPurchasedProfilesWidget()
                || prefs.isPurchasedBlockScheduler() || prefs.isPurchasedHideAds()
                || prefs.isPurchasedCreateGroup() || prefs.isDonated());
        // A raw "1" under the key does not count; only the flag the store writes itself makes the
        // purchase hold.
        prefs.putString("is_purchased_profiles", "1");
        assertFalse(prefs.isPurchasedProfiles());

        // The trial holds only while both expiries are set and ahead: the running-time one,
        // measured against elapsedRealtime, and the wall-clock one, measured against
        // currentTimeMillis. The trace: running +1h alone is expired; adding wall -1h is expired;
        // wall +1h is not expired; running -1ms is expired again.
        assertTrue("never granted", prefs.isFreeTrialExpired());
        long hour = 3600_000L;
        prefs.setFreeTrialExpiredRunningTime(SystemClock.elapsedRealtime() + hour);
        assertTrue("wall-clock expiry unset", prefs.isFreeTrialExpired());
        prefs.setFreeTrialExpiredTime(System.currentTimeMillis() - hour);
        assertTrue("wall-clock expiry past", prefs.isFreeTrialExpired());
        prefs.setFreeTrialExpiredTime(System.currentTimeMillis() + hour);
        assertFalse("both ahead", prefs.isFreeTrialExpired());
        prefs.setFreeTrialExpiredRunningTime(SystemClock.elapsedRealtime() - 1);
        assertTrue("running expiry past", prefs.isFreeTrialExpired());
    }

    @Test
    public void adsShowUnlessHiddenByPurchaseOrRunningAdFreeWindow() {
        assertTrue(AdUtils.shouldShowAds(context, prefs));
        prefs.setShowAds(false);
        // Without an earned window, shouldShowAds returns true and also writes show-ads back to
        // true, as the next line checks.
        assertTrue("ad-free window never earned", AdUtils.shouldShowAds(context, prefs));
        assertTrue(prefs.isShowAds());

        prefs.setShowAds(false);
        // An expiration time an hour ahead opens the ad-free window, so ads stay hidden and
        // show-ads stays false.
        prefs.putString("hide_ads_expiration_time", Long.toString(System.currentTimeMillis() + 3600_000L));
        assertFalse(AdUtils.shouldShowAds(context, prefs));
        assertFalse(prefs.isShowAds());

        List<Uri> seen = observe(AppsProviderContract.PREFERENCE_URI);
        prefs.putString("hide_ads_expiration_time", Long.toString(System.currentTimeMillis() - 1));
        // The expiration write is cleared from the list first, so only the notification made by
        // shouldShowAds itself remains: one update of show_ads to true.
        seen.clear();
        assertTrue("window over", AdUtils.shouldShowAds(context, prefs));
        assertTrue(prefs.isShowAds());
        assertEquals(Arrays.asList("update/show_ads/true"), tails(seen));

        prefs.setShowAds(false);
        // The hide-ads purchase hides ads even though the window set above has already ended.
        prefs.setPurchasedHideAds(true);
        assertFalse(AdUtils.shouldShowAds(context, prefs));
    }

    /**
     * Builds an app row with the package as both of its string arguments and a given uid, then
     * sets its userId.
     */
    private static MediaItem app(int uid, String pkg, int userId) {
        MediaItem app = new MediaItem(0, uid, pkg, pkg, null, false, true);
        app.userId = userId;
        return app;
    }

    private static HashSet<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    @Test
    public void appsTableBlocksByUidPerNetworkAndRestartsIds() {
        AppListManager apps = new AppListManager(context);
        MediaItem other = app(10003, "org.work.mail", 10);
        // This app belongs to user 10 and is blocked on every network, so it shows whether queries
        // and bulk updates cross users.
        other.netBlocked = other.wifiBlocked = other.mobileBlocked = true;
        apps.insertApps(false, new ArrayList<>(Arrays.asList(app(10001, "org.a.one", 0), app(10001, "org.a.two", 0),
                app(10002, "org.b", 0), other)));
        List<Uri> seen = observe(AppsProviderContract.APPS_URI);

        // A shared uid blocks all its packages; an unknown uid changes nothing.
        assertTrue(apps.setNetBlocked(true, 10001, true));
        assertEquals(1, seen.size());
        assertFalse(apps.setNetBlocked(false, 999, true));
        // The third argument picks the network type checked: 0 for overall, 1 for Wi-Fi, 2 for
        // mobile. A uid blocked with setNetBlocked is blocked on all three.
        assertTrue(apps.isBlocked("org.a.two", 0, 0) && apps.isBlocked("org.a.two", 0, 1) && apps.isBlocked("org.a.two", 0, 2));
        // Blocking org.b's Wi-Fi also marks it blocked overall, but not on mobile.
        assertTrue(apps.setWifiBlocked(false, 10002, true, true));
        assertTrue(apps.isBlocked("org.b", 0, 0));
        assertTrue(apps.isBlocked("org.b", 0, 1));
        assertFalse(apps.isBlocked("org.b", 0, 2));
        assertFalse(apps.isBlocked("org.unknown", 0, 0));
        // The second argument selects user 0, so the user-10 row is not matched.
        assertFalse("other user", apps.isBlocked("org.work.mail", 0, 0));

        assertEquals(set("org.a.one", "org.a.two", "org.b"), new HashSet<>(apps.getBlockedPackages(0, 0)));
        assertEquals(set("org.a.one", "org.a.two", "org.b"), new HashSet<>(apps.getBlockedPackages(0, 1)));
        // For type 2 the list leaves out org.b, which is blocked on Wi-Fi only.
        assertEquals(set("org.a.one", "org.a.two"), new HashSet<>(apps.getBlockedPackages(0, 2)));

        // Unblocking the Wi-Fi of org.b makes it unblocked overall again.
        assertTrue(apps.setWifiBlocked(false, 10002, false, false));
        assertFalse(apps.isBlocked("org.b", 0, 0));
        // The count is of rows that changed (MainActivity's block-all / unblock-all tells from it).
        assertEquals(1, apps.setAllBlocked(false, true));
        assertEquals(0, apps.setAllBlocked(false, true));
        assertEquals(4, apps.setAllBlocked(false, false));
        assertTrue(apps.getBlockedPackages(0, 0).isEmpty());

        apps.deleteAllApps(false);
        assertEquals(0, apps.getAppCount());
        // After deleting every row, the next insert gets appId 1, so ids start again from 1.
        apps.insertApp(false, app(10001, "org.a.one", 0));
        assertEquals(1, apps.getApps().get(0).appId);
    }

    @Test
    public void groupsKeepOrderAndStateAndCountTheirBlockedApps() {
        // Groups are inserted straight through the provider, Work first, so Games is the last row
        // read back.
        for (String name : new String[]{"Work", "Games"}) {
            ContentValues values = new ContentValues();
            values.put("name", name);
            context.getContentResolver().insert(AppsProviderContract.APP_GROUPS_URI, values);
        }
        GroupsDatabase groups = new GroupsDatabase(context);
        List<AlbumFolder> all = groups.getGroups(false, -1);
        AlbumFolder games = all.get(all.size() - 1);
        assertEquals("Games", games.name);
        games.position = -1;
        games.expanded = false;
        assertTrue(groups.updateGroup(games));
        // Sorted by position, Games (now -1) comes first, and each group keeps its own expanded
        // state.
        List<AlbumFolder> sorted = groups.getGroups(true, 2);
        assertEquals(2, sorted.size());
        assertEquals("Games", sorted.get(0).name);
        assertFalse(sorted.get(0).expanded);
        assertTrue(sorted.get(1).expanded);

        // As the list binds a group row: counts recomputed, then read with force false.
        AlbumFolder group = sorted.get(0);
        MediaItem a = app(1, "a", 0);
        MediaItem b = app(2, "b", 0);
        group.getItems().addAll(Arrays.asList(a, b));
        // The is* reads with false use counts cached by updateCounts, so every change to an item's
        // flags needs a fresh updateCounts before the next read.
        group.updateCounts();
        assertFalse(group.isAllBlocked(false) || group.isAllWifiBlocked(false) || group.isAllMobileBlocked(false)
                || group.isAnyBlocked(false));
        a.netBlocked = a.wifiBlocked = true;
        group.updateCounts();
        assertTrue(group.isAnyBlocked(false));
        assertFalse(group.isAllBlocked(false));
        // With both items blocked overall and on Wi-Fi, the all-blocked and all-Wi-Fi checks hold,
        // but all-mobile does not, because neither item is mobile-blocked.
        b.netBlocked = b.wifiBlocked = true;
        group.updateCounts();
        assertTrue(group.isAllBlocked(false) && group.isAllWifiBlocked(false));
        assertFalse(group.isAllMobileBlocked(false));
    }
}
