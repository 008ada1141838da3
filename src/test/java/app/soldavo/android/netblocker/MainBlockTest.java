/*
 * Robolectric UI tests of MainActivity's app list, using the helpers from MainKit. Tapping a row's
 * icons writes the blocking columns of the apps table and toggles the icons' selected state. With
 * the per-type purchase and setting both on, Wi-Fi and mobile icons replace the single internet
 * icon. While the VPN status is 1, a tap sends exactly one start action. Rows that share a uid
 * change together, and unblocking the com.android.vending row while Downloads stays blocked shows
 * a warning naming Downloads.
 */
package app.soldavo.android.netblocker;

import static app.soldavo.android.netblocker.MainKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import app.prefs.PreferenceStore;
import app.soldavo.android.netblocker.vpn.VpnServiceTest;

@RunWith(RobolectricTestRunner.class)
public class MainBlockTest {

    @Test
    public void internetIconBlocksAndUnblocksTheApp() throws Exception {
        MainActivity activity = start();
        View row = row(activity, "Mail");
        // With per-type blocking off, each row shows only the internet icon.
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_net_check_layout).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.item_wifi_check_layout).getVisibility());
        assertEquals("0", column("org.example.mail", "use_vpn"));
        // One tap sets use_vpn, blocked_wifi and blocked_mobile to 1, selects the icon and stamps
        // selected_last_time. The Maps row is not touched.
        row.findViewById(R.id.item_net_check_layout).performClick();
        assertEquals("1", column("org.example.mail", "use_vpn"));
        assertEquals("1", column("org.example.mail", "blocked_wifi"));
        assertEquals("1", column("org.example.mail", "blocked_mobile"));
        assertTrue(row.findViewById(R.id.item_net_check_iv).isSelected());
        assertNotEquals("0", column("org.example.mail", "selected_last_time"));
        assertEquals("0", column("org.example.maps", "use_vpn"));
        // A second tap clears use_vpn and deselects the icon.
        row.findViewById(R.id.item_net_check_layout).performClick();
        assertEquals("0", column("org.example.mail", "use_vpn"));
        assertFalse(row.findViewById(R.id.item_net_check_iv).isSelected());

        // with the VPN running, a tap starts it once with the new rule
        ShadowVpnService.setPrepareResult(null);
        activity.preferences.setVpnStatus(1);
        settle();
        // Clearing the started services leaves only the intents sent by the tap below.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        row.findViewById(R.id.item_net_check_layout).performClick();
        settle();
        assertNotNull(VpnServiceTest.nextService("action_start_vpn"));
        // A second lookup finds nothing, which proves the tap sent the start action just once.
        assertNull(VpnServiceTest.nextService("action_start_vpn"));
    }

    @Test
    public void wifiAndMobileIconsBlockOnlyTheirType() throws Exception {
        PreferenceStore prefs = new PreferenceStore(RuntimeEnvironment.getApplication());
        // Both the purchase and the setting are set before the activity starts, and the per-type
        // icons only appear with both.
        prefs.setPurchasedBlockPerNetworkType(true);
        prefs.setBlockPerNetworkType(true);
        MainActivity activity = start();
        View row = row(activity, "Maps");
        assertEquals(View.GONE, row.findViewById(R.id.item_net_check_layout).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_wifi_check_layout).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_mobile_check_layout).getVisibility());

        // A Wi-Fi tap sets blocked_wifi and the overall use_vpn but leaves blocked_mobile at 0.
        row.findViewById(R.id.item_wifi_check_layout).performClick();
        assertEquals("1", column("org.example.maps", "blocked_wifi"));
        assertEquals("0", column("org.example.maps", "blocked_mobile"));
        assertEquals("1", column("org.example.maps", "use_vpn"));
        assertTrue(row.findViewById(R.id.item_wifi_check_iv).isSelected());
        assertFalse(row.findViewById(R.id.item_mobile_check_iv).isSelected());

        row.findViewById(R.id.item_mobile_check_layout).performClick();
        assertEquals("1", column("org.example.maps", "blocked_mobile"));
        assertTrue(row.findViewById(R.id.item_mobile_check_iv).isSelected());
        row.findViewById(R.id.item_wifi_check_layout).performClick();
        assertEquals("0", column("org.example.maps", "blocked_wifi"));
        // still blocked overall while mobile stays blocked
        assertEquals("1", column("org.example.maps", "use_vpn"));
        // Clearing the last blocked type is what clears use_vpn.
        row.findViewById(R.id.item_mobile_check_layout).performClick();
        assertEquals("0", column("org.example.maps", "use_vpn"));
        assertFalse(row.findViewById(R.id.item_mobile_check_iv).isSelected());
    }

    @Test
    public void sharedUidRowsChangeTogetherAndPlayStoreWarns() throws Exception {
        // The helper is installed with uid 10101, and tapping the Mail row below blocks it too.
        AppLauncher.install("org.example.mail.helper", "Mail helper", 10101, false);
        AppLauncher.install("com.android.vending", "Play Store", 10110, true);
        AppLauncher.install("com.android.providers.downloads", "Downloads", 10111, false);
        MainActivity activity = start();
        // The extra packages appear in the list only after it reloads, so the test waits for the
        // Play Store row.
        assertTrue(until(() -> names(activity).contains("Play Store")));
        row(activity, "Mail").findViewById(R.id.item_net_check_layout).performClick();
        settle();
        assertEquals("1", column("org.example.mail.helper", "use_vpn"));
        assertTrue(row(activity, "Mail helper").findViewById(R.id.item_net_check_iv).isSelected());

        // Blocking Downloads and then the vending row shows no toast. The warning comes only when
        // the vending row is unblocked while Downloads stays blocked.
        row(activity, "Downloads").findViewById(R.id.item_net_check_layout).performClick();
        row(activity, "Play Store").findViewById(R.id.item_net_check_layout).performClick();
        settle();
        assertNull(ShadowToast.getLatestToast());
        row(activity, "Play Store").findViewById(R.id.item_net_check_layout).performClick();
        assertEquals("0", column("com.android.vending", "use_vpn"));
        assertEquals(activity.getString(R.string.warning_unblock_google_play, "Downloads"),
                ShadowToast.getTextOfLatestToast());
    }
}
