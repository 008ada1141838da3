/*
 * Shared helpers that start the main screen, wait on Robolectric's paused main looper and read
 * what the list shows. Waiting advances the looper in fixed steps and also sleeps real time so
 * background loader threads can finish: until polls a condition, while settle runs a fixed amount.
 * Rows are read as the visible children of the list's first child and found by their item_name_tv
 * text. column queries the apps content provider, so tests can check stored state apart from the
 * views.
 */
package app.soldavo.android.netblocker;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import app.prefs.AppsProviderContract;

/** Shared steps of the Main* tests: start the screen, wait, read the shown rows, pick menu items. */
final class MainKit {
    /**
     * Only static helpers; never instantiated.
     */
    private MainKit() {
    }

    /** Browser 10103, Mail 10101, Maps 10102 (launchable) and Sync service 10104 (not). */
    static MainActivity start() throws InterruptedException {
        // Sync service is the only one installed as not launchable. By uid the order is Mail,
        // Maps, Browser, Sync service.
        AppLauncher.install("org.example.browser", "Browser", 10103, true);
        AppLauncher.install("org.example.mail", "Mail", 10101, true);
        AppLauncher.install("org.example.maps", "Maps", 10102, true);
        AppLauncher.install("org.example.sync", "Sync service", 10104, false);
        return launch();
    }

    static MainActivity launch() throws InterruptedException {
        // setup drives the activity through create, start and resume before the list is awaited.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppLauncher.waitForList(activity);
        // Sync service sorts last by name among the four, so its row showing means the initial
        // load reached the end.
        until(() -> names(activity).contains("Sync service"));
        settle();
        return activity;
    }

    /**
     * Installs a package flagged FLAG_SYSTEM into the shadow package manager only, with no
     * launcher entry. Tests call it before start, so the first load picks it up.
     */
    static void installSystem(String pkg, String label, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.enabled = true;
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Runs the main looper (and lets the loader threads work) until the condition holds. */
    static boolean until(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of 100 ms looper time plus a 20 ms real sleep: about 30 s of looper
        // time and 6 s of sleeping. It returns false if the condition never holds.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                // After a match, another 500 ms of looper time lets posted follow-up work finish
                // before the caller asserts on the views.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Ten rounds of 200 ms looper time and 30 ms real sleep: 2 s of looper time and about 300 ms
     * of sleeping per call.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(30);
        }
    }

    /** The row views the list shows, top to bottom. */
    static List<View> rows(MainActivity activity) {
        // Rows are taken from child 0 of appsListView. Rows that are not VISIBLE, such as
        // collapsed group members, are left out.
        ViewGroup layout = (ViewGroup) activity.appsListView.getChildAt(0);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i).getVisibility() == View.VISIBLE) {
                rows.add(layout.getChildAt(i));
            }
        }
        return rows;
    }

    static List<String> names(MainActivity activity) {
        List<String> names = new ArrayList<>();
        for (View row : rows(activity)) {
            // Rows without a name view are skipped, so the list holds only named rows.
            TextView name = row.findViewById(R.id.item_name_tv);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /** The row whose name starts with text. */
    static View row(MainActivity activity, String text) {
        for (View row : rows(activity)) {
            TextView name = row.findViewById(R.id.item_name_tv);
            // Prefix matching lets "User apps" find "User apps (5)". The first match from the top
            // wins, so a shorter prefix can hit another row with the same start.
            if (name != null && name.getText().toString().startsWith(text)) {
                return row;
            }
        }
        // The failure message lists every shown name to make a missing row easy to see.
        throw new AssertionError("no row " + text + " in " + names(activity));
    }

    /** Opens the options menu from its bottom-bar button and picks the item. */
    static void menu(MainActivity activity, int itemId) throws InterruptedException {
        activity.findViewById(R.id.menu_option_layout).performClick();
        pick(ShadowPopupMenu.getLatestPopupMenu(), itemId);
    }

    static void pick(PopupMenu popup, int itemId) throws InterruptedException {
        // Calls the popup's item-click listener directly with the menu item of that id, then
        // settles so the resulting reload is applied.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        settle();
    }

    /** One column of the package's apps-table row. */
    static String column(String pkg, String column) {
        // Selects the apps row by its package column and returns one column as a string. It
        // returns null when no row exists, which the removal checks rely on.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                AppsProviderContract.APPS_URI, null, "package=?", new String[]{pkg}, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(column)) : null;
        }
    }
}
