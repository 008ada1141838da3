/*
 * Drives the app-monitor flow end to end under Robolectric. With monitoring on and usage-stats
 * access granted, three apps with use_vpn 1 are installed and the VPN is started, and binding to
 * XVpnService is routed to the running service's own binder. toForeground feeds a foreground usage
 * event and runs the service's event thread, and answer opens UnblockActivity and taps one of its
 * buttons. Every step shares one service instance and one apps table, so each check depends on the
 * answers given before it, and the steps must keep their order.
 */
package app.soldavo.android.netblocker.appmonitor;

import static app.soldavo.android.netblocker.vpn.VpnServiceTest.idle;
import static app.soldavo.android.netblocker.vpn.VpnServiceTest.row;
import static app.soldavo.android.netblocker.vpn.VpnServiceTest.useVpn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import app.prefs.PreferenceStore;
import app.soldavo.android.netblocker.AppLauncher;
import app.soldavo.android.netblocker.R;
import app.soldavo.android.netblocker.shadows.ShadowVpnServiceBuilder;
import app.soldavo.android.netblocker.vpn.VpnServiceTest;
import app.soldavo.android.netblocker.vpn.XVpnService;

/** App monitor (job 5): a blocked app in front opens the prompt; its three choices. */
@RunWith(RobolectricTestRunner.class)
public class VpnAppMonitorTest {

    Application app = RuntimeEnvironment.getApplication();

    @Test
    public void blockedAppInFrontOpensThePromptAndItsChoicesApply() throws Exception {
        new PreferenceStore(app).setAppMonitor(true);
        // Grants this app's own uid and package usage-stats access in the app-ops shadow, for the
        // foreground events that toForeground adds.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // A null prepare result means VPN consent counts as already given, so the start goes ahead
        // without asking.
        ShadowVpnService.setPrepareResult(null);
        String chat = "org.example.chat", game = "org.example.game", news = "org.example.news";
        AppLauncher.install(chat, "Chat", 10131, true);
        AppLauncher.install(game, "Game", 10132, true);
        AppLauncher.install(news, "News", 10133, true);
        // This fourth app is installed but gets no row; later it is only the other app brought to
        // the foreground.
        AppLauncher.install("org.example.other", "Other", 10134, true);
        row(chat, 10131, 1, 1, 1, 1);
        row(game, 10132, 1, 1, 1, 1);
        row(news, 10133, 1, 1, 1, 1);
        XVpnService s = VpnServiceTest.startVpn();
        // Any bind to XVpnService now gets the binder of this very instance s, so the prompt's
        // choices act on the service under test.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, XVpnService.class),
                new ComponentName(app, XVpnService.class), s.onBind(new Intent(app, XVpnService.class)));

        toForeground(s, chat);
        // The prompt must be the first activity started since the VPN came up.
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(UnblockActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals(chat, prompt.getStringExtra("package_name"));

        // keep blocked leaves the rule
        answer(prompt, R.id.btn_keep_block);
        assertEquals(Integer.valueOf(1), useVpn(chat));

        // unblock forever clears use_vpn, offers to block again, and the VPN is rebuilt without it
        answer(new Intent(app, UnblockActivity.class).putExtra("package_name", game), R.id.btn_unblock_forever);
        assertEquals(Integer.valueOf(0), useVpn(game));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The notice is looked up by game's uid plus 7; a different id would make it null here.
        Notification reblock = shadowOf(nm).getNotification(10132 + 7);
        assertNotNull(reblock);
        // Three virtual seconds on the event thread let the VPN be rebuilt before the allowed apps
        // of the newest interface are read.
        idle(s, 3);
        List<String> routed = ShadowVpnServiceBuilder.getLastEstablished().getAllowedApplications();
        assertTrue(routed.contains(chat));
        assertFalse(routed.contains(game));

        // unblock (for now) lasts until another app comes to the foreground
        answer(new Intent(app, UnblockActivity.class).putExtra("package_name", news), R.id.btn_unblock);
        assertEquals(Integer.valueOf(0), useVpn(news));
        idle(s, 3);
        assertFalse(ShadowVpnServiceBuilder.getLastEstablished().getAllowedApplications().contains(news));
        // Another app in front ends news's temporary unblock, while game's permanent unblock
        // stays, as the next two assertions check.
        toForeground(s, "org.example.other");
        assertEquals(Integer.valueOf(1), useVpn(news));
        assertEquals(Integer.valueOf(0), useVpn(game));

        // tapping the unblock-forever notice blocks the app again
        s.onStartCommand(shadowOf(reblock.contentIntent).getSavedIntent(), 0, 5);
        assertEquals(Integer.valueOf(1), useVpn(game));

        // the VPN switched off while an app is unblocked for now blocks it again and stays off
        answer(new Intent(app, UnblockActivity.class).putExtra("package_name", news), R.id.btn_unblock);
        idle(s, 3);
        // Clearing the recorded starts makes nextService see only the starts made after this
        // point.
        shadowOf(app).clearStartedServices();
        XVpnService.sendStopVpn(app, "test", false);
        s.onStartCommand(VpnServiceTest.nextService("action_stop_vpn"), 0, 6);
        assertEquals(Integer.valueOf(1), useVpn(news));
        // No start intent follows the stop: news is blocked again but the VPN is not restarted.
        assertNull(VpnServiceTest.nextService("action_start_vpn"));
    }

    private void toForeground(XVpnService s, String pkg) throws InterruptedException {
        // The short sleep gives each event a later timestamp than the one before it.
        Thread.sleep(5);
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(pkg, System.currentTimeMillis(),
                UsageEvents.Event.MOVE_TO_FOREGROUND);
        // Two virtual seconds on the event thread let the service handle the new foreground event.
        idle(s, 2);
    }

    /** Opens the prompt, waits for its binding to the VPN service, taps the button. */
    private void answer(Intent prompt, int button) {
        UnblockActivity a = Robolectric.buildActivity(UnblockActivity.class, prompt).setup().get();
        // Idling the main looper completes the activity's bind to the service, which sets
        // vpnService; without it the check below fails.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(a.vpnService);
        a.findViewById(button).performClick();
        // Runs the work the click posted before the activity's finishing state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }
}
