/*
 * Covers what happens outside the screens: start-up migrations in the application's onCreate,
 * shutdown and boot broadcasts restarting a running VPN, a clock change re-arming scheduler
 * alarms, and the quick-settings tile and profiles widget, which stay inactive until purchased.
 * Tests send system broadcasts or call components directly, then inspect preferences, the
 * scheduled alarms and started-service intents. Helpers borrowed from VpnServiceTest pick out
 * started-service intents by action and drive a built XVpnService.
 */
package app.soldavo.android.netblocker;

import static app.soldavo.android.netblocker.vpn.VpnServiceTest.idle;
import static app.soldavo.android.netblocker.vpn.VpnServiceTest.nextService;
import static app.soldavo.android.netblocker.vpn.VpnServiceTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowVpnService;

import app.prefs.AppsProviderContract;
import app.prefs.PreferenceStore;
import app.soldavo.android.netblocker.appwidget.XWidgetProvider;
import app.soldavo.android.netblocker.quicksetting.XTileService;
import app.soldavo.android.netblocker.shadows.ShadowVpnServiceBuilder;
import app.soldavo.android.netblocker.vpn.XVpnService;

/** Process start, system broadcasts, quick-settings tile and profiles widget (jobs 6 and 7). */
@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {

    Application app;
    PreferenceStore prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = new PreferenceStore(app);
        ShadowVpnService.setPrepareResult(null);
        shadowOf(app).clearStartedServices();
    }

    /**
     * The intent carries no package, so delivery depends on the action; the idle runs the
     * receivers before returning.
     */
    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void freshInstallSetsDefaultsAndUpdatesRunTheirMigrationsOnce() {
        // the test's process start was a fresh install
        assertEquals(55, prefs.getInt("version_code"));
        assertEquals(0, prefs.getShowOnTop());
        assertEquals("false", prefs.getString("allow_on_off_via_notification"));
        assertTrue(prefs.needsReloadAppList());

        // an update from version 16
        prefs.putString("version_code", "16");
        prefs.putString("show_on_top", "");
        prefs.putString("allow_on_off_via_notification", "true");
        prefs.setNeedsReloadAppList(false);
        // Running onCreate again reruns the migration from version 16: show_on_top, emptied above,
        // becomes 1, the notification setting survives, and the reload flag stays false.
        app.onCreate();
        assertEquals(55, prefs.getInt("version_code"));
        assertEquals(1, prefs.getShowOnTop());
        assertEquals("true", prefs.getString("allow_on_off_via_notification"));
        assertEquals(false, prefs.needsReloadAppList());

        // a downgrade keeps the higher version
        prefs.putString("version_code", "60");
        // A stored 60 is above 55, so it is left as it is.
        app.onCreate();
        assertEquals(60, prefs.getInt("version_code"));
    }

    @Test
    public void vpnRunningAtShutdownIsRestartedAtTheNextProcessStart() {
        AppLauncher.install("org.example.browser", "Browser", 10101, true);
        row("org.example.browser", 10101, 1, 1, 1, 0);
        prefs.setVpnStatus(2);
        broadcast(Intent.ACTION_SHUTDOWN);
        // Shutdown leaves status 2 unchanged but turns status 1 into 3, which marks the VPN as
        // running at shutdown.
        assertEquals(2, prefs.getVpnStatus());
        prefs.setVpnStatus(1);
        broadcast(Intent.ACTION_SHUTDOWN);
        assertEquals(3, prefs.getVpnStatus());

        broadcast(Intent.ACTION_BOOT_COMPLETED);
        // After the boot broadcast, the restart happens in onCreate, which sends a start action
        // with check_new_apps set.
        app.onCreate(); // the process starting at boot
        Intent start = nextService("action_start_vpn");
        assertTrue(start.getBooleanExtra("check_new_apps", false));
        // The intent is delivered with start id 1, and the idle lets the service reach status 1
        // and establish its interface.
        XVpnService s = Robolectric.buildService(XVpnService.class, start).create().startCommand(0, 1).get();
        idle(s, 0);
        assertEquals(1, prefs.getVpnStatus());
        assertNotNull(ShadowVpnServiceBuilder.getLastEstablished());
    }

    @Test
    public void timeChangeReArmsTheSchedulerAlarms() {
        prefs.setPurchasedBlockScheduler(true);
        prefs.setBlockScheduler(true);
        ContentValues range = new ContentValues();
        range.put("start_time", 8 * 60);
        range.put("end_time", 17 * 60);
        range.put("enabled", 1);
        // One range from 08:00 to 17:00 (480 to 1020) is inserted enabled, so arming it gives two
        // alarms.
        app.getContentResolver().insert(AppsProviderContract.SCHEDULER_URI, range);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Setting the flags in preferences arms nothing by itself.
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());

        broadcast(Intent.ACTION_TIME_CHANGED);
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void tileTogglesTheVpnOnlyWhileTheFeatureIsOn() {
        AppLauncher.install("org.example.browser", "Browser", 10101, true);
        row("org.example.browser", 10101, 1, 1, 1, 0);
        prefs.setQuickSettings(true);
        XTileService tile = Robolectric.buildService(XTileService.class).create().get();
        tile.onStartListening();
        // With the feature on but neither purchased nor in a trial, the tile is unavailable and a
        // click starts nothing.
        assertEquals(Tile.STATE_UNAVAILABLE, tile.getQsTile().getState());
        tile.onClick();
        assertNull(nextService("action_start_vpn"));

        prefs.setPurchasedQuickSettings(true);
        // onStartListening re-reads the state after the purchase, so the tile turns inactive
        // instead of unavailable.
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tile.onClick();
        XVpnService s = Robolectric.buildService(XVpnService.class, nextService("action_start_vpn"))
                .create().startCommand(0, 1).get();
        idle(s, 0);
        assertEquals(1, prefs.getVpnStatus());
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

        tile.onClick();
        // The stop reaches the same service instance with start id 2, and the tile reads inactive
        // again.
        s.onStartCommand(nextService("action_stop_vpn"), 0, 2);
        assertEquals(2, prefs.getVpnStatus());
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }

    @Test
    public void profilesWidgetShowsTheCurrentProfileWhileTheFeatureIsOn() {
        ContentValues profile = new ContentValues();
        profile.put("name", "Work");
        app.getContentResolver().insert(AppsProviderContract.PROFILES_URI, profile);
        // Id 1 is the row inserted above, the first one in the table.
        prefs.setCurrentProfileId(1); // the first row
        prefs.setProfilesWidget(true);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(XWidgetProvider.class, R.layout.widget_profiles);

        XWidgetProvider.updateWidgets(app); // no purchase, no trial
        TextView text = widgets.getViewFor(id).findViewById(R.id.tv_widget_profile);
        // Without a purchase or trial, the widget shows its generic label instead of the profile
        // name.
        assertEquals(app.getString(R.string.profiles_widget), text.getText().toString());

        prefs.setPurchasedProfilesWidget(true);
        XWidgetProvider.updateWidgets(app);
        text = widgets.getViewFor(id).findViewById(R.id.tv_widget_profile);
        assertEquals("Work", text.getText().toString());
    }
}
