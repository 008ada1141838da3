/*
 * Tests of list behavior beyond plain display. They cover the per-network-type block setting,
 * search inside the grouped view, a long list with groups, package add and remove broadcasts, and
 * keeping the search across recreation. Each test works through MainKit: it seeds packages or
 * PreferenceStore values, starts the screen, waits for the shown rows to change, then checks the
 * row views and the stored apps-table columns.
 */
package app.soldavo.android.netblocker;

import static app.soldavo.android.netblocker.MainKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.prefs.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class MainRulesTest {

    @Test
    public void switchingPerNetworkTypeOffBlocksHalfBlockedAppsOnBoth() throws Exception {
        PreferenceStore prefs = new PreferenceStore(RuntimeEnvironment.getApplication());
        prefs.setPurchasedBlockPerNetworkType(true);
        prefs.setBlockPerNetworkType(true);
        MainActivity activity = start();
        row(activity, "Maps").findViewById(R.id.item_wifi_check_layout).performClick();
        settle();
        assertEquals("0", column("org.example.maps", "blocked_mobile"));
        // Turning the setting off blocks a half-blocked app on both networks: blocked_mobile and
        // use_vpn become "1". The row shows the single net icon, selected, and hides the Wi-Fi
        // toggle.
        prefs.setBlockPerNetworkType(false);
        // The wait is on the net toggle turning VISIBLE, since that shows the screen has applied
        // the preference change.
        assertTrue(until(() -> row(activity, "Maps").findViewById(R.id.item_net_check_layout).getVisibility() == View.VISIBLE));
        assertEquals("1", column("org.example.maps", "blocked_mobile"));
        assertEquals("1", column("org.example.maps", "use_vpn"));
        assertTrue(row(activity, "Maps").findViewById(R.id.item_net_check_iv).isSelected());
        assertEquals(View.GONE, row(activity, "Maps").findViewById(R.id.item_wifi_check_layout).getVisibility());
    }

    @Test
    public void searchWithGroupsShowsOnlyMatchedGroups() throws Exception {
        // "Mail relay" is a system app, so the query "mai" matches one app in each group.
        MainKit.installSystem("org.example.mailsys", "Mail relay", 10098);
        MainActivity activity = start();
        menu(activity, R.id.menu_show_app_groups);
        assertTrue(until(() -> names(activity).toString().contains("System apps")));
        activity.findViewById(R.id.menu_search_layout).performClick();
        activity.searchView.setQuery("mai", false);
        // the grouped list already shows "Mail relay": wait until "Maps" has left it too
        assertTrue(until(() -> names(activity).contains("Mail relay") && !names(activity).contains("Maps")));
        // only the two matched groups, each header right below its app (reversed layout)
        List<String> names = names(activity);
        // Four rows remain: Mail, Mail relay and their two headers, each header counting only the
        // matching apps.
        assertEquals(4, names.size());
        assertEquals(names.indexOf("Mail") + 1, names.indexOf("User apps (1)"));
        assertEquals(names.indexOf("Mail relay") + 1, names.indexOf("System apps (1)"));
        // "ma" also matches Maps, so User apps counts 2.
        activity.searchView.setQuery("ma", false);
        assertTrue(until(() -> names(activity).contains("Maps")));
        assertTrue(names(activity).toString().contains("User apps (2)"));
        // a row tap in the results still blocks through the grouped entry
        row(activity, "Maps").findViewById(R.id.item_net_check_layout).performClick();
        // use_vpn is checked right after the click with no wait, so the write happens on the tap
        // itself.
        assertEquals("1", column("org.example.maps", "use_vpn"));
    }

    @Test
    public void longListLoadsEveryRowOnceAndExpandsAGroupBelowTheScreen() throws Exception {
        // Forty apps "App 00" to "App 39" with uids 10200 to 10239. The two-digit padding makes
        // name order match index order.
        for (int i = 0; i < 40; i++) {
            AppLauncher.install("org.example.app" + i, String.format("App %02d", i), 10200 + i, true);
        }
        MainKit.installSystem("org.example.sys1", "Sys one", 10301);
        MainKit.installSystem("org.example.sys2", "Sys two", 10302);
        // no tip cards, so the list gets the screen's height and rows fall below it
        PreferenceStore prefs = new PreferenceStore(RuntimeEnvironment.getApplication());
        for (String tip : new String[]{"show_guide_tip", "show_trial_tip", "show_donate_tip", "show_ads_tip"}) {
            prefs.putString(tip, "false");
        }
        MainActivity activity = start();
        // A non-zero height shows the list has been measured, so rows can lie below the screen.
        assertTrue(activity.appsListView.getHeight() > 0);
        assertTrue(until(() -> names(activity).contains("App 39")));
        List<String> names = names(activity);
        // 47 rows are the 40 apps, the 2 system apps and the 5 rows start gives. An equal set size
        // means no row is shown twice.
        assertEquals(47, names.size());
        assertEquals(47, new java.util.HashSet<>(names).size());
        assertEquals("App 00", names.get(0));
        assertEquals("App 39", names.get(39));

        menu(activity, R.id.menu_show_app_groups);
        assertTrue(until(() -> names(activity).toString().contains("System apps (2)")));
        // As in the groups test, the header is toggled relative to its starting state and reopened
        // if needed.
        boolean expanded = names(activity).contains("Sys one");
        row(activity, "System apps").findViewById(R.id.item_layout).performClick();
        assertTrue(until(() -> names(activity).contains("Sys one") != expanded));
        if (expanded) {
            row(activity, "System apps").findViewById(R.id.item_layout).performClick();
            assertTrue(until(() -> names(activity).contains("Sys one")));
        }
        names = names(activity);
        // Both members sit directly under their header in name order, and the set check again
        // finds no duplicates.
        assertEquals(names.indexOf("System apps (2)") + 1, names.indexOf("Sys one"));
        assertEquals(names.indexOf("System apps (2)") + 2, names.indexOf("Sys two"));
        assertEquals(names.size(), new java.util.HashSet<>(names).size());
        assertTrue(activity.appsListView.isEnabled());
    }

    @Test
    public void packageBroadcastsAddAndRemoveRows() throws Exception {
        MainActivity activity = start();
        AppLauncher.install("org.example.notes", "Notes", 10105, true);
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.notes")));
        assertTrue(until(() -> names(activity).contains("Notes")));
        assertEquals("1", column("org.example.notes", "is_launchable"));
        // After removal and ACTION_PACKAGE_REMOVED, the row leaves the list and column returns
        // null because the apps-table row is gone.
        shadowOf(activity.getPackageManager()).removePackage("org.example.mail");
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.mail")));
        assertTrue(until(() -> !names(activity).contains("Mail")));
        assertNull(column("org.example.mail", "uid"));
    }

    @Test
    public void recreatedScreenKeepsTheSearch() throws Exception {
        // The first start installs the apps and is finished, and a new controller is built so it
        // can call recreate later.
        start().finish();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        until(() -> names(activity).contains("Maps"));
        activity.findViewById(R.id.menu_search_layout).performClick();
        activity.searchView.setQuery("map", false);
        assertTrue(until(() -> names(activity).equals(Arrays.asList("Maps"))));
        // recreate replaces the activity. The new instance is still in search mode, with the
        // search view shown, the query "map" back and the list filtered again to Maps.
        controller.recreate();
        MainActivity again = controller.get();
        assertNotSame(activity, again);
        assertTrue(again.searchMode);
        assertEquals(View.VISIBLE, again.findViewById(R.id.search_view_layout).getVisibility());
        assertEquals("map", again.searchView.getQuery().toString());
        assertTrue(until(() -> names(again).equals(Arrays.asList("Maps"))));
    }
}
