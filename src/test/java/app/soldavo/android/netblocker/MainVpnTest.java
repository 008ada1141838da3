/*
 * Drives MainActivity's master switch under Robolectric to check the VPN consent path and the
 * service intents it sends. The first test runs the whole cycle: the consent dialog, a refused
 * system prepare request, a tap with consent already held, VPN status values written to
 * preferences and read back by the screen, and a stop tap. The second test launches the activity
 * with a start action instead of a tap. Both tests read the shadow application's queue of started
 * services, which hands back intents in the order they were sent, so each assertion takes the next
 * unread one.
 */
package app.soldavo.android.netblocker;

import static app.soldavo.android.netblocker.MainKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import app.soldavo.android.netblocker.vpn.XVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainVpnTest {

    @Test
    public void switchAsksConsentThenStartsAndStopsTheService() throws Exception {
        MainActivity activity = start();
        assertFalse(activity.masterSwitch.isChecked());
        activity.findViewById(R.id.vpn_switch_layout).performClick();
        // settle lets the click's posted work run, so the dialog exists and the switch state is
        // final before the checks.
        settle();
        AlertDialog ask = activity.vpnPermissionDialog;
        // The switch already reads checked while consent is still being asked.
        assertTrue(activity.masterSwitch.isChecked());
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Accepting the dialog launches the system prepare intent for a result; no service has
        // been started yet.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, request.requestCode);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // refused: the switch goes back off
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        settle();
        assertFalse(activity.masterSwitch.isChecked());
        // The cancelled result also shows a toast asking the user to check always-on VPN settings.
        assertEquals(activity.getString(R.string.can_not_prepare_vpn_ask_to_check_always_on), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // A null prepare result makes VpnService.prepare report that consent is already held, so
        // the next tap skips the dialog and request and starts XVpnService directly.
        ShadowVpnService.setPrepareResult(null);
        activity.findViewById(R.id.vpn_switch_layout).performClick();
        settle();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("action_start_vpn", start.getAction());
        assertEquals(XVpnService.class.getName(), start.getComponent().getClassName());
        // prepared_vpn true tells the service the prepare step has already run.
        assertTrue(start.getBooleanExtra("prepared_vpn", false));

        // connecting (4) keeps the list disabled with the indicator running; running (1) frees it
        activity.preferences.setVpnStatus(4);
        // settle lets the preference change reach the activity's observer, which updates the
        // switch, list and refresh indicator.
        settle();
        assertTrue(activity.masterSwitch.isChecked());
        assertFalse(activity.appsListView.isEnabled());
        assertTrue(activity.swipeRefreshLayout.mRefreshing);
        activity.preferences.setVpnStatus(1);
        settle();
        assertTrue(activity.masterSwitch.isChecked());
        assertTrue(activity.appsListView.isEnabled());
        assertFalse(activity.swipeRefreshLayout.mRefreshing);
        activity.findViewById(R.id.vpn_switch_layout).performClick();
        settle();
        // The third tap, made while the status is running, sends a stop action; the start intent
        // was already taken off the queue above.
        assertEquals("action_stop_vpn", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void startActionIntentTurnsTheVpnOn() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        // Starting and finishing a first activity, then clearing the queue, keeps that first
        // launch's start-up intents out of the assertions below.
        MainKit.start().finish();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction("action_start_vpn");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        assertTrue(activity.masterSwitch.isChecked());
        assertEquals("action_start_vpn", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        // The activity clears its intent once the start action has been handled.
        assertNull(activity.getIntent());
    }
}
