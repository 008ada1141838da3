/*
 * Tests of the profiles feature from the options menu. Without a purchase or trial, the profiles
 * dialog offers only an upgrade entry that opens SettingsActivity. With the purchase flag set, a
 * profile saved from the dialog can later be applied to restore the stored block state of the
 * apps.
 */
package app.soldavo.android.netblocker;

import static app.soldavo.android.netblocker.MainKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.prefs.PreferenceStore;
import app.soldavo.android.netblocker.setting.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class MainProfilesTest {

    @Test
    public void profilesAreLockedWithoutPurchaseOrTrial() throws Exception {
        MainActivity activity = start();
        menu(activity, R.id.menu_profiles);
        AlertDialog dialog = activity.profileManager.profilesDialog;
        // Without the purchase or a trial, the first list entry is the upgrade prompt. Clicking it
        // starts SettingsActivity for a result, with the profiles title as feature_name.
        assertEquals(activity.getString(R.string.upgrade_to_use_profiles), dialog.getListView().getAdapter().getItem(0));
        shadowOf(dialog).clickOnItem(0);
        settle();
        Intent upgrade = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), upgrade.getComponent().getClassName());
        assertEquals(activity.getString(R.string.profiles), upgrade.getStringExtra("feature_name"));
    }

    @Test
    public void savedProfileIsAppliedFromTheMenu() throws Exception {
        // The flag is set before start so the screen sees it from creation.
        new PreferenceStore(RuntimeEnvironment.getApplication()).setPurchasedProfiles(true);
        MainActivity activity = start();
        menu(activity, R.id.menu_profiles);
        // The positive button of the profiles dialog opens the name dialog. Saving "All open"
        // records the state right after start, when Mail is not blocked.
        activity.profileManager.profilesDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        AlertDialog nameDialog = activity.profileManager.newProfileDialog;
        ((EditText) shadowOf(nameDialog).getView()).setText("All open");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After saving, a toast confirms the name and the profiles list is shown again with the
        // new profile first.
        assertEquals(activity.getString(R.string.saved_profile_ps, "All open"), ShadowToast.getTextOfLatestToast());
        AlertDialog list = activity.profileManager.profilesDialog;
        assertTrue(list.isShowing());
        assertEquals("All open", list.getListView().getAdapter().getItem(0));

        // Blocking Mail writes use_vpn "1" at once. Applying profile 0 brings it back to "0",
        // clears the row icon and stores a current profile id other than -1.
        row(activity, "Mail").findViewById(R.id.item_net_check_layout).performClick();
        assertEquals("1", column("org.example.mail", "use_vpn"));
        shadowOf(list).clickOnItem(0);
        assertTrue(until(() -> "0".equals(column("org.example.mail", "use_vpn"))
                && !row(activity, "Mail").findViewById(R.id.item_net_check_iv).isSelected()));
        assertNotEquals(-1L, new PreferenceStore(activity).getCurrentProfileId());
    }
}
