/*
 * Tests of the ungrouped main list: name order, sort and show options from the options menu,
 * block-all and unblock-all, blocked apps on top, search, the row popup and pull-to-refresh. mine
 * cuts the shown names down to the apps the tests install, so order checks ignore any other row.
 * Each test starts the screen, acts through views or menu items, waits with until, then checks the
 * views, the stored PreferenceStore values and the apps table.
 */
package app.soldavo.android.netblocker;

import static app.soldavo.android.netblocker.MainKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import app.prefs.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Keeps only the installed test apps, in shown order; names builds a fresh list, so retainAll
     * changes nothing shared.
     */
    private static List<String> mine(MainActivity activity) {
        List<String> names = names(activity);
        names.retainAll(Arrays.asList("Browser", "Mail", "Maps", "Sync service", "Clock"));
        return names;
    }

    @Test
    public void listShowsInstalledAppsSortedByName() throws Exception {
        MainActivity activity = start();
        List<String> names = names(activity);
        // Five rows are shown in all, one more than the four test apps, and the list header reads
        // the all-apps title.
        assertEquals(Arrays.asList("Browser", "Mail", "Maps", "Sync service"), mine(activity));
        assertEquals(5, names.size());
        assertEquals(String.valueOf(10104), column("org.example.sync", "uid"));
        assertEquals(activity.getString(R.string.all_apps),
                ((TextView) activity.findViewById(R.id.apps_list_header_tv)).getText().toString());
    }

    @Test
    public void sortAndShowOptionsFromTheMenu() throws Exception {
        // Clock has the lowest uid, 10099, so a uid sort gives Clock, Mail 10101, Maps 10102,
        // Browser 10103 and Sync service 10104.
        installSystem("org.example.clock", "Clock", 10099);
        MainActivity activity = start();
        assertEquals(Arrays.asList("Browser", "Clock", "Mail", "Maps", "Sync service"), mine(activity));
        menu(activity, R.id.menu_sort_by_uid);
        assertTrue(until(() -> mine(activity).get(0).equals("Clock")));
        assertEquals(Arrays.asList("Clock", "Mail", "Maps", "Browser", "Sync service"), mine(activity));
        assertEquals("uid", new PreferenceStore(activity).getString("sort_by_column"));
        // The active sort item is disabled, the other stays enabled, and create-group is hidden
        // outside the grouped view.
        activity.findViewById(R.id.menu_option_layout).performClick();
        android.view.Menu items = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertFalse(items.findItem(R.id.menu_sort_by_uid).isEnabled());
        assertTrue(items.findItem(R.id.menu_sort_by_name).isEnabled());
        assertFalse(items.findItem(R.id.menu_create_new_group).isVisible());
        pick(org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu(), R.id.menu_sort_by_name);
        assertTrue(until(() -> mine(activity).get(0).equals("Browser")));

        // System-only leaves just Clock and sets the header to the system-apps title.
        // Launchable-only drops Sync service and Clock, which were installed without launcher
        // entries.
        menu(activity, R.id.menu_show_only_system_apps);
        assertTrue(until(() -> mine(activity).equals(Arrays.asList("Clock"))));
        assertEquals(activity.getString(R.string.system_apps),
                ((TextView) activity.findViewById(R.id.apps_list_header_tv)).getText().toString());
        menu(activity, R.id.menu_show_only_launchable_apps);
        assertTrue(until(() -> mine(activity).equals(Arrays.asList("Browser", "Mail", "Maps"))));
        // No app is blocked yet, so the recent view shows the empty layout with the no-recent
        // text.
        menu(activity, R.id.menu_show_recent_apps);
        assertTrue(until(() -> activity.findViewById(R.id.no_items_layout).getVisibility() == View.VISIBLE));
        assertEquals(activity.getString(R.string.no_recent_apps),
                ((TextView) activity.findViewById(R.id.no_item_tv)).getText().toString());
        // The show-all button stores show option 0 and brings back all five test apps.
        activity.findViewById(R.id.show_all_apps_bt).performClick();
        assertTrue(until(() -> mine(activity).size() == 5));
        assertEquals(0, new PreferenceStore(activity).getShowOption());
        // Blocking Maps makes it the only recent app, so the recent view then lists just Maps.
        row(activity, "Maps").findViewById(R.id.item_net_check_layout).performClick();
        menu(activity, R.id.menu_show_recent_apps);
        assertTrue(until(() -> mine(activity).equals(Arrays.asList("Maps"))));
    }

    @Test
    public void blockAllUnblockAllAndBlockedOnTop() throws Exception {
        MainActivity activity = start();
        row(activity, "Maps").findViewById(R.id.item_net_check_layout).performClick();
        settle();
        // With show-on-top stored as 1, the blocked Maps moves to index 3, the end of the four;
        // picking the item again moves it to index 0.
        menu(activity, R.id.menu_show_on_top);
        assertEquals(1, new PreferenceStore(activity).getShowOnTop());
        assertTrue(until(() -> mine(activity).get(3).equals("Maps")));
        menu(activity, R.id.menu_show_on_top);
        assertTrue(until(() -> mine(activity).get(0).equals("Maps")));

        // Select-all writes use_vpn "1" for the other three apps at once; the row icons follow
        // after the wait.
        menu(activity, R.id.menu_select_all);
        for (String pkg : new String[]{"org.example.browser", "org.example.mail", "org.example.sync"}) {
            assertEquals("1", column(pkg, "use_vpn"));
        }
        assertTrue(until(() -> row(activity, "Browser").findViewById(R.id.item_net_check_iv).isSelected()));
        // Deselect-all writes "0" for Maps, the one blocked before. The refresh spinner is not
        // left running afterwards.
        menu(activity, R.id.menu_deselect_all);
        assertEquals("0", column("org.example.maps", "use_vpn"));
        assertTrue(until(() -> !row(activity, "Maps").findViewById(R.id.item_net_check_iv).isSelected()));
        assertFalse(activity.swipeRefreshLayout.mRefreshing);
    }

    @Test
    public void searchByNameUidAndPackageAndRecentApps() throws Exception {
        MainActivity activity = start();
        // Blocking Mail makes it recent, so the search screen with an empty query shows only Mail
        // under the recent label.
        row(activity, "Mail").findViewById(R.id.item_net_check_layout).performClick();
        settle();
        activity.findViewById(R.id.menu_search_layout).performClick();
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_view_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recent_apps_text_layout).getVisibility());
        assertTrue(until(() -> mine(activity).equals(Arrays.asList("Mail"))));
        // Sort by uid is hidden while searching.
        activity.findViewById(R.id.menu_option_layout).performClick();
        assertFalse(org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu()
                .findItem(R.id.menu_sort_by_uid).isVisible());

        // The query matches names ("ma" gives Mail and Maps), uids ("10104" gives Sync service)
        // and package names ("example.b" gives Browser). The recent label hides once the query is
        // not empty.
        activity.searchView.setQuery("ma", false);
        assertTrue(until(() -> mine(activity).size() == 2));
        assertTrue(mine(activity).containsAll(Arrays.asList("Mail", "Maps")));
        assertEquals(View.GONE, activity.findViewById(R.id.recent_apps_text_layout).getVisibility());
        activity.searchView.setQuery("10104", false);
        assertTrue(until(() -> mine(activity).equals(Arrays.asList("Sync service"))));
        activity.searchView.setQuery("example.b", false);
        assertTrue(until(() -> mine(activity).equals(Arrays.asList("Browser"))));

        // The first back leaves search, hides the search view and shows all four apps again; the
        // second back finishes the activity.
        activity.onBackPressed();
        assertTrue(until(() -> mine(activity).size() == 4));
        assertEquals(View.GONE, activity.findViewById(R.id.search_view_layout).getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rowTapOpensPopupWhoseLaunchStartsTheApp() throws Exception {
        MainActivity activity = start();
        row(activity, "Maps").findViewById(R.id.item_layout).performClick();
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        assertEquals(R.string.launch, popup.getListView().getAdapter().getItemId(0));
        assertEquals(R.string.app_info, popup.getListView().getAdapter().getItemId(1));
        popup.performItemClick(0);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        // The launch intent may name the app by component or by package, so either is accepted.
        assertEquals("org.example.maps", started.getComponent() != null
                ? started.getComponent().getPackageName() : started.getPackage());
        assertEquals(Intent.ACTION_MAIN, started.getAction());

        row(activity, "Maps").findViewById(R.id.item_layout).performClick();
        // App info opens the application details settings with a package: URI for Maps.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(1);
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:org.example.maps", started.getDataString());
    }

    @Test
    public void pullToRefreshShowsNewlyInstalledApp() throws Exception {
        MainActivity activity = start();
        // Notes is installed without a broadcast, so only the refresh can bring its row in.
        AppLauncher.install("org.example.notes", "Notes", 10105, true);
        SwipeRefreshLayout refresh = activity.swipeRefreshLayout;
        long t = SystemClock.uptimeMillis();
        // A drag from y 10 to 400 pulls far enough to start a refresh, so mRefreshing is true
        // right after the release.
        refresh.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        refresh.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 200, 0));
        refresh.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
        assertTrue(refresh.mRefreshing);
        assertTrue(until(() -> names(activity).contains("Notes")));
        // After the reload Notes is shown, the spinner has stopped and its uid 10105 is stored.
        assertFalse(refresh.mRefreshing);
        assertEquals("10105", column("org.example.notes", "uid"));
    }
}
