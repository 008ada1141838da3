/*
 * Tests of the tip cards at the top of the main screen and the donation entry points. Closing a
 * card hides it and stores "false" under its show_*_tip key in PreferenceStore, and a later launch
 * keeps it hidden. With the guide card closed, the ads card shows on the next launch. The donate
 * card and the donate bar button both start BillingActivity, and the icon popup can show the guide
 * card again.
 */
package app.soldavo.android.netblocker;

import static app.soldavo.android.netblocker.MainKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowListPopupWindow;

import app.prefs.PreferenceStore;
import app.soldavo.android.netblocker.billing.BillingActivity;

@RunWith(RobolectricTestRunner.class)
public class MainTipsTest {

    @Test
    public void tipCardsShowOnFirstStartAndStayClosed() throws Exception {
        MainActivity activity = start();
        View guide = activity.findViewById(R.id.guide_tip_card_layout);
        View donate = activity.findViewById(R.id.donate_tip_card_layout);
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertEquals(View.VISIBLE, donate.getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.guide_tip_card_description_tv)).getText().toString()
                .contains(activity.getString(R.string.guide_description_app_groups)));

        // Two close clicks store "false" under three keys, so closing the guide also turns off the
        // trial tip.
        activity.findViewById(R.id.guide_tip_card_close_btn).performClick();
        activity.findViewById(R.id.donate_tip_card_close_btn).performClick();
        assertEquals(View.GONE, guide.getVisibility());
        assertEquals(View.GONE, donate.getVisibility());
        PreferenceStore prefs = new PreferenceStore(activity);
        assertEquals("false", prefs.getString("show_guide_tip"));
        assertEquals("false", prefs.getString("show_trial_tip"));
        assertEquals("false", prefs.getString("show_donate_tip"));

        // launch reuses the installed apps and the stored preferences, so the closed cards stay
        // hidden.
        MainActivity again = launch();
        assertEquals(View.GONE, again.findViewById(R.id.guide_tip_card_layout).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.donate_tip_card_layout).getVisibility());
        // with the guide gone the ads card gets its turn
        View ads = again.findViewById(R.id.ads_tip_card_layout);
        assertEquals(View.VISIBLE, ads.getVisibility());
        again.findViewById(R.id.ads_tip_card_close_btn).performClick();
        assertEquals(View.GONE, ads.getVisibility());
        assertEquals("false", prefs.getString("show_ads_tip"));
    }

    @Test
    public void donateCardAndButtonOpenTheDonationScreen() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.donate_tip_card_layout).performClick();
        assertEquals(BillingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.menu_donate_layout).performClick();
        assertEquals(BillingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, activity.findViewById(R.id.donate_tip_card_layout).getVisibility());
        assertEquals("false", new PreferenceStore(activity).getString("show_donate_tip"));
    }

    @Test
    public void iconPopupGuideItemShowsTheGuideAgain() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.guide_tip_card_close_btn).performClick();
        // Item 1 of the icon popup is the guide entry; clicking it shows the guide card again even
        // though it was closed.
        activity.findViewById(R.id.net_blocker_icon_layout).performClick();
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        // MainActivity compares the clicked id with the literal value of R.string.guide
        assertEquals(0x7f0f007b, R.string.guide);
        assertEquals(R.string.guide, popup.getListView().getAdapter().getItemId(1));
        popup.performItemClick(1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.guide_tip_card_layout).getVisibility());
    }
}
