/*
 * Robolectric tests of the grouped app list. They cover turning groups on from the options menu,
 * expanding and collapsing a header, and the selection mode a long press on a header opens. They
 * also cover moving apps between groups, the group block icon, and creating custom groups, which
 * needs the purchase flag in PreferenceStore. Each test starts from MainKit.start's installed
 * apps, drives views through the MainKit helpers and settles the main looper after actions. It
 * then checks both the shown rows and the stored apps-table columns.
 */
package app.soldavo.android.netblocker;

import static app.soldavo.android.netblocker.MainKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import app.prefs.PreferenceStore;
import app.soldavo.android.netblocker.setting.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class MainGroupsTest {

    /**
     * Turns on the grouped view and waits for a "System apps" header. The check uses contains on
     * the joined names because headers carry a count suffix such as "(5)".
     */
    private static MainActivity startWithGroups() throws Exception {
        MainActivity activity = start();
        menu(activity, R.id.menu_show_app_groups);
        assertTrue(until(() -> names(activity).toString().contains("System apps")));
        return activity;
    }

    /**
     * Reads the selection counter shown in the group bottom bar while a group is in selection
     * mode.
     */
    private static String selectedText(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.selected_items_count_tv)).getText().toString();
    }

    @Test
    public void groupsExpandCollapseSelectAndMove() throws Exception {
        MainActivity activity = startWithGroups();
        assertTrue(names(activity).toString().contains("User apps (5)"));
        // The header's starting state is not fixed, so the test records whether members show and
        // expects a click to flip that.
        boolean expanded = names(activity).contains("Mail");
        row(activity, "User apps").findViewById(R.id.item_layout).performClick();
        assertTrue(until(() -> names(activity).contains("Mail") != expanded));
        // If the group started expanded, the first click collapsed it, so a second click reopens
        // it for the order checks below.
        if (expanded) {
            row(activity, "User apps").findViewById(R.id.item_layout).performClick();
            assertTrue(until(() -> names(activity).contains("Mail")));
        }
        // Browser sorts first by name among the members, so it must be the row right below the
        // header. The count 5 matches the five rows the ungrouped list shows after start.
        assertEquals(names(activity).indexOf("User apps (5)") + 1, names(activity).indexOf("Browser"));
        assertTrue(activity.appsListView.isEnabled());

        // A long press on a header opens selection mode for that group: the group bar replaces the
        // main bar and the counter starts at 0.
        row(activity, "User apps").findViewById(R.id.item_layout).performLongClick();
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_bar_group_menu_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_bar_main_menu_layout).getVisibility());
        assertEquals(activity.getString(R.string.ps_selected, 0), selectedText(activity));
        row(activity, "Mail").findViewById(R.id.item_check_layout).performClick();
        assertEquals(activity.getString(R.string.ps_selected, 1), selectedText(activity));
        assertTrue(((CheckBox) row(activity, "Mail").findViewById(R.id.item_check_box)).isChecked());
        // The header's all-check box selects all five members, and a second click clears them, so
        // the counter goes 5 then 0.
        row(activity, "User apps").findViewById(R.id.all_check_box).performClick();
        assertEquals(activity.getString(R.string.ps_selected, 5), selectedText(activity));
        row(activity, "User apps").findViewById(R.id.all_check_box).performClick();
        assertEquals(activity.getString(R.string.ps_selected, 0), selectedText(activity));
        // Back leaves selection mode, brings the main bar back and clears selectedGroup to null.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_bar_main_menu_layout).getVisibility());
        assertNull(activity.appListAdapter.selectedGroup);
        // Selection mode is entered again and only Mail is selected, so the move below acts on one
        // app.
        row(activity, "User apps").findViewById(R.id.item_layout).performLongClick();
        settle();
        row(activity, "Mail").findViewById(R.id.item_check_layout).performClick();

        activity.findViewById(R.id.group_menu_more_layout).performClick();
        PopupMenu options = ShadowPopupMenu.getLatestPopupMenu();
        // Item id 2 of the group menu is titled "Move to System apps". Picking it stores group id
        // "2" for Mail, raises the System apps count to 1 and ends selection mode.
        assertEquals(activity.getString(R.string.move_to_ps, activity.getString(R.string.system_apps)),
                options.getMenu().findItem(2).getTitle().toString());
        pick(options, 2);
        assertEquals("2", column("org.example.mail", "app_group_id"));
        assertTrue(until(() -> names(activity).toString().contains("System apps (1)")));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_bar_main_menu_layout).getVisibility());
    }

    @Test
    public void groupIconShowsWhenAllItsAppsAreBlocked() throws Exception {
        MainKit.installSystem("org.example.clock", "Clock", 10099);
        MainActivity activity = startWithGroups();
        assertTrue(until(() -> names(activity).contains("Clock")));
        assertFalse(row(activity, "System apps").findViewById(R.id.item_net_check_iv).isSelected());
        row(activity, "Clock").findViewById(R.id.item_net_check_layout).performClick();
        settle();
        assertTrue(row(activity, "System apps").findViewById(R.id.item_net_check_iv).isSelected());
        assertFalse(row(activity, "User apps").findViewById(R.id.item_net_check_iv).isSelected());
        row(activity, "Clock").findViewById(R.id.item_net_check_layout).performClick();
        settle();
        assertFalse(row(activity, "System apps").findViewById(R.id.item_net_check_iv).isSelected());
    }

    @Test
    public void createGroupNeedsPurchaseThenSavesGroup() throws Exception {
        MainActivity activity = startWithGroups();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        menu(activity, R.id.menu_create_new_group);
        Intent upgrade = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), upgrade.getComponent().getClassName());
        assertEquals(activity.getString(R.string.create_app_group), upgrade.getStringExtra("feature_name"));
        assertNull(activity.groupManager.createGroupDialog);

        // With the flag set, the same item shows the name dialog. Its positive button dismisses it
        // and adds "Work" with zero members.
        new PreferenceStore(activity).setPurchasedCreateGroup(true);
        menu(activity, R.id.menu_create_new_group);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ((EditText) shadowOf(dialog).getView()).setText("Work");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(until(() -> names(activity).contains("Work (0)")));

        // restoring the default groups takes the custom groups away
        row(activity, "User apps").findViewById(R.id.item_layout).performLongClick();
        settle();
        row(activity, "Browser").findViewById(R.id.item_check_layout).performClick();
        activity.findViewById(R.id.group_menu_more_layout).performClick();
        // Item ids of the group menu used in these tests: 1 restores the defaults here, 0 makes a
        // new group below, and 2 moved apps above.
        pick(ShadowPopupMenu.getLatestPopupMenu(), 1);
        assertTrue(until(() -> !names(activity).toString().contains("Work")));

        // the group options of a selection make a new group and move the apps into it
        row(activity, "User apps").findViewById(R.id.item_layout).performLongClick();
        settle();
        row(activity, "Mail").findViewById(R.id.item_check_layout).performClick();
        activity.findViewById(R.id.group_menu_more_layout).performClick();
        // Item 0 asks for a name and then moves the selected Mail into the new group, hence "Team
        // (1)".
        pick(ShadowPopupMenu.getLatestPopupMenu(), 0);
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(second).getView()).setText("Team");
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> names(activity).contains("Team (1)")));

        // a refunded purchase (no trial either) takes the custom groups away again
        new PreferenceStore(activity).setPurchasedCreateGroup(false);
        // Clearing the flag is enough: without any further menu action the screen drops "Team",
        // moves Mail back to group id "1" and shows the refund toast.
        assertTrue(until(() -> names(activity).contains("User apps (5)")));
        assertFalse(names(activity).toString().contains("Team"));
        assertEquals("1", column("org.example.mail", "app_group_id"));
        assertEquals(activity.getString(R.string.purchase_seems_to_be_refunded_or_trial_expired),
                ShadowToast.getTextOfLatestToast());
    }
}
