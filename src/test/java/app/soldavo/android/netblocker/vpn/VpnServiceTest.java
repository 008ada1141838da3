/*
 * Exercises XVpnService under Robolectric and provides static helpers that the app-monitor test
 * also uses. row inserts an apps-table row through the content resolver, useVpn reads its use_vpn
 * back, nextService drains recorded service starts up to the wanted action, network sets the
 * active network, and idle advances the service's event-thread looper in virtual time. Each test
 * installs apps with AppLauncher, adds rows, and starts the service the way the app does through
 * startVpn. It then checks the allowed applications of the newest established interface and the
 * stored VPN status. setUp resets shared static state so that intents left over from a previous
 * test never reach nextService.
 */
package app.soldavo.android.netblocker.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import app.prefs.AppsProviderContract;
import app.prefs.PreferenceStore;
import app.soldavo.android.netblocker.AppLauncher;
import app.soldavo.android.netblocker.shadows.ShadowVpnServiceBuilder;

/** The VPN service as the app starts, re-plans and stops it (jobs 1 to 4 and their rules). */
@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {

    Application app;
    PreferenceStore prefs;

    @Before
    public void setUp() {
        // A new PreferenceStore is made for each test over the current application.
        app = RuntimeEnvironment.getApplication();
        prefs = new PreferenceStore(app);
        // A null prepare result means consent is given; the tests that need a refusal set an
        // Intent themselves.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(app).clearStartedServices();
    }

    /** An apps-table row of user 0. */
    public static void row(String pkg, int uid, int vpn, int wifi, int mobile, int warning) {
        ContentValues v = new ContentValues();
        v.put("package", pkg);
        v.put("uid", uid);
        // The name column simply gets the package name.
        v.put("name", pkg);
        v.put("user_id", 0);
        v.put("use_vpn", vpn);
        v.put("blocked_wifi", wifi);
        v.put("blocked_mobile", mobile);
        v.put("is_showing_warning", warning);
        RuntimeEnvironment.getApplication().getContentResolver().insert(AppsProviderContract.APPS_URI, v);
    }

    /** use_vpn of the package's row, or null without a row. */
    public static Integer useVpn(String pkg) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(AppsProviderContract.APPS_URI,
                new String[]{"use_vpn"}, "package=?", new String[]{pkg}, null)) {
            // use_vpn is the only column queried, so it is index 0; an empty result gives null,
            // which the package-removal test relies on.
            return c.moveToFirst() ? c.getInt(0) : null;
        }
    }

    /** The next recorded start of XVpnService with this action (earlier ones are dropped). */
    public static Intent nextService(String action) {
        Intent i;
        // Every intent read here is consumed, so starts with other actions are lost to later
        // calls; null comes back once the queue is empty.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    /** Starts the VPN the way the app does and lets the service's event thread build it. */
    public static XVpnService startVpn() {
        // This only records a start intent, from which Robolectric then creates the service.
        XVpnService.startVpn(RuntimeEnvironment.getApplication(), true, false, false, false);
        // The service is created and given a single start command with start id 1.
        XVpnService s = Robolectric.buildService(XVpnService.class, nextService("action_start_vpn"))
                .create().startCommand(0, 1).get();
        // Zero seconds runs only the tasks already due on the event thread, which builds the
        // interface without moving the clock.
        idle(s, 0);
        return s;
    }

    public static void idle(XVpnService s, int seconds) {
        // idleFor moves the looper's virtual clock forward and runs any task due within that span;
        // no real time passes.
        shadowOf(s.eventThread.getLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Makes type (TYPE_WIFI / TYPE_MOBILE, or -1 for none) the active network; returns it. */
    public static Network network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any negative type clears the active network, and no network handle is returned.
        if (type < 0) {
            shadowOf(cm).setActiveNetworkInfo(null);
            return null;
        }
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        // The network id is the type plus 100, so TYPE_WIFI (1) gives 101 and TYPE_MOBILE (0)
        // gives 100, which keeps the two handles distinct.
        Network n = ShadowNetwork.newInstance(type + 100);
        shadowOf(cm).addNetwork(n, info);
        shadowOf(cm).setActiveNetworkInfo(info);
        return n;
    }

    @Test
    public void vpnOnRoutesTheBlockedInstalledAppsAndVpnOffClosesIt() throws Exception {
        AppLauncher.install("org.example.browser", "Browser", 10101, true);
        AppLauncher.install("org.example.mail", "Mail", 10102, true);
        row("org.example.browser", 10101, 1, 1, 1, 0);
        row("org.example.mail", 10102, 0, 0, 0, 0);
        // This row has use_vpn 1 but no installed package, so it must neither be routed nor
        // counted; the blocked count stays 1.
        row("org.example.gone", 10103, 1, 1, 1, 0); // not installed

        XVpnService s = startVpn();
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.getLastEstablished();
        assertNotNull(tun);
        assertEquals(Collections.singletonList("org.example.browser"), tun.getAllowedApplications());
        assertEquals(1, prefs.getVpnStatus());
        assertEquals(1, prefs.getBlockedAppsCount());
        assertNotNull(shadowOf(s).getLastForegroundNotification());

        XVpnService.sendStopVpn(app, "test", false);
        // The recorded stop intent is delivered to s by hand; afterwards the interface's file
        // descriptor must be closed and tunInterface cleared.
        s.onStartCommand(nextService("action_stop_vpn"), 0, 2);
        assertFalse(tun.getInterface().getFileDescriptor().valid());
        assertNull(s.tunInterface);
        // The status goes from the 1 seen while running to 2.
        assertEquals(2, prefs.getVpnStatus());
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void perNetworkTypeRoutesOnlyTheAppsBlockedOnTheCurrentNetwork() {
        prefs.setPurchasedBlockPerNetworkType(true);
        prefs.setBlockPerNetworkType(true);
        AppLauncher.install("org.example.wifi", "W", 10111, true);
        AppLauncher.install("org.example.mobile", "M", 10112, true);
        // The row arguments are vpn, wifi, mobile and warning, so this app is blocked only on
        // Wi-Fi and the next one only on mobile data.
        row("org.example.wifi", 10111, 1, 1, 0, 0);
        row("org.example.mobile", 10112, 1, 0, 1, 0);
        Network wifi = network(ConnectivityManager.TYPE_WIFI);

        XVpnService s = startVpn();
        assertEquals(Collections.singletonList("org.example.wifi"),
                ShadowVpnServiceBuilder.getLastEstablished().getAllowedApplications());

        // Wi-Fi goes, mobile data is the active network now: the rules are built again
        network(ConnectivityManager.TYPE_MOBILE);
        // onLost is called directly with the old Wi-Fi handle, and the rules are rebuilt on the
        // event thread, hence the idle that follows.
        s.networkCallback.onLost(wifi);
        idle(s, 3);
        assertEquals(Collections.singletonList("org.example.mobile"),
                ShadowVpnServiceBuilder.getLastEstablished().getAllowedApplications());
        assertEquals(1, prefs.getVpnStatus());
    }

    @Test
    public void suspendsWithoutNetworkAndResumesWhenOneComes() {
        // This setting is stored as the string "true" through putString.
        prefs.putString("suspend_when_no_network", "true");
        AppLauncher.install("org.example.browser", "Browser", 10101, true);
        row("org.example.browser", 10101, 1, 1, 1, 0);
        network(-1);

        XVpnService s = startVpn();
        // With no network, the status is 3 and no interface is established.
        assertEquals(3, prefs.getVpnStatus());
        assertNull(ShadowVpnServiceBuilder.getLastEstablished());

        s.networkCallback.onAvailable(network(ConnectivityManager.TYPE_WIFI));
        idle(s, 3);
        assertEquals(1, prefs.getVpnStatus());
        assertNotNull(ShadowVpnServiceBuilder.getLastEstablished());

        // and a running VPN suspends when the last network is lost
        network(-1);
        // Suspending here takes effect within the callback itself, since the assertions follow
        // without idling the event thread.
        s.networkCallback.onLost(null);
        assertEquals(3, prefs.getVpnStatus());
        assertFalse(s.tunInterface.getFileDescriptor().valid());
    }

    @Test
    public void packageBroadcastsAddAndRemoveAppRows() {
        prefs.setAutoBlockNewApps(true);
        prefs.setPurchasedAutoBlockNewApps(true);
        // The service is only created, not started, and the broadcasts below are still expected to
        // add and remove rows.
        Robolectric.buildService(XVpnService.class).create();
        AppLauncher.install("org.example.paid", "Paid", 10121, true);
        // The package arrives as a package: URI; idling the main looper delivers the broadcast.
        broadcast(Intent.ACTION_PACKAGE_ADDED, "org.example.paid");
        assertEquals(Integer.valueOf(1), useVpn("org.example.paid"));

        // auto-block on, but neither purchased nor in a free trial
        prefs.setPurchasedAutoBlockNewApps(false);
        AppLauncher.install("org.example.free", "Free", 10122, true);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "org.example.free");
        // Without the purchase, the new app still gets a row, but with use_vpn 0.
        assertEquals(Integer.valueOf(0), useVpn("org.example.free"));

        shadowOf(app.getPackageManager()).deletePackage("org.example.paid");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "org.example.paid");
        // Removal deletes the paid app's row, so useVpn gives null, while the free app's row is
        // left as it was.
        assertNull(useVpn("org.example.paid"));
        assertEquals(Integer.valueOf(0), useVpn("org.example.free"));
    }

    private void broadcast(String action, String pkg) {
        app.sendBroadcast(new Intent(action, Uri.fromParts("package", pkg, null)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noAllowedAppEstablishesNothing() {
        AppLauncher.install("org.example.mail", "Mail", 10102, true);
        row("org.example.mail", 10102, 0, 0, 0, 0);
        row("org.example.gone", 10103, 1, 1, 1, 0);

        XVpnService s = startVpn();
        // With no installed app having use_vpn 1, nothing is established, yet the status is 1 and
        // the blocked count is 0.
        assertNull(ShadowVpnServiceBuilder.getLastEstablished());
        assertNull(s.tunInterface);
        assertEquals(1, prefs.getVpnStatus());
        assertEquals(0, prefs.getBlockedAppsCount());
    }

    @Test
    public void updaterCountsBlockedBytesOnlyWhenPurchased() throws Exception {
        AppLauncher.install("org.example.browser", "Browser", 10101, true);
        row("org.example.browser", 10101, 1, 1, 1, 0);
        prefs.setViewBlockedDataUsage(true);
        XVpnService s = startVpn();
        assertNull(s.updaterThread);
        // The service turned the setting back off during the start.
        assertFalse(prefs.isViewBlockedDataUsage()); // switched off: no purchase, no trial

        prefs.setPurchasedViewBlockedDataUsage(true);
        prefs.setViewBlockedDataUsage(true);
        XVpnService.startVpn(app, false, false, true, false); // as the settings screen restarts it
        // The restart goes to the existing instance s with start id 3, not to a new service.
        s.onStartCommand(nextService("action_start_vpn"), 0, 3);
        idle(s, 3);
        // A 120-byte packet filled with one constant byte is written; only its length is checked,
        // through totalBytes.
        byte[] packet = new byte[120];
        Arrays.fill(packet, (byte) 0x45);
        ShadowVpnServiceBuilder.getLastEstablished().writePacket(packet);
        // the stand-in's pipe is a file: its first read found nothing, the next comes 10 s later
        for (int i = 0; i < 1200 && s.totalBytes < 120; i++) {
            Thread.sleep(10);
        }
        assertEquals(120, s.totalBytes);
        // The VPN is stopped directly once the count has been checked.
        s.stopVpn(true);
    }

    @Test
    public void failuresStopTheVpn() {
        AppLauncher.install("org.example.browser", "Browser", 10101, true);
        row("org.example.browser", 10101, 1, 1, 1, 0);

        // a restart without the user's consent: stopped, and the app is opened to ask for it
        ShadowVpnService.setPrepareResult(new Intent());
        XVpnService.startVpn(app, false, true, false, false);
        XVpnService s = Robolectric.buildService(XVpnService.class, nextService("action_start_vpn"))
                .create().startCommand(0, 1).get();
        idle(s, 0);
        assertNull(ShadowVpnServiceBuilder.getLastEstablished());
        assertEquals(2, prefs.getVpnStatus());
        assertTrue(shadowOf(s).isStoppedBySelf());
        // The app is opened with action_start_vpn to ask the user for consent.
        assertEquals("action_start_vpn", shadowOf(app).getNextStartedActivity().getAction());

        // consent withdrawn before the TUN interface comes up
        ShadowVpnService.setPrepareResult(null);
        XVpnService.startVpn(app, true, false, false, false);
        ServiceController<XVpnService> started = Robolectric.buildService(XVpnService.class, nextService("action_start_vpn")).create();
        // Pausing the event-thread looper before the start command holds back the build, so
        // consent can be withdrawn in between; idle(s, 0) then runs the build.
        shadowOf(started.get().eventThread.getLooper()).pause();
        s = started.startCommand(0, 1).get();
        ShadowVpnService.setPrepareResult(new Intent());
        idle(s, 0);
        assertNull(ShadowVpnServiceBuilder.getLastEstablished());
        assertEquals(2, prefs.getVpnStatus());
        assertTrue(shadowOf(s).isStoppedBySelf());

        // another VPN takes over a running one
        ShadowVpnService.setPrepareResult(null);
        s = startVpn();
        assertEquals(1, prefs.getVpnStatus());
        // onRevoke is called directly, as the system would when another VPN takes over.
        s.onRevoke();
        assertEquals(2, prefs.getVpnStatus());
        assertFalse(ShadowVpnServiceBuilder.getLastEstablished().getInterface().getFileDescriptor().valid());
    }
}
