/*
 * Drives the quick-settings tile from PreferenceStore. onStartListening paints the tile from the
 * stored VPN status, and onClick starts or stops the VPN through XVpnService. isEnabled gates
 * both: when the feature is not usable, the tile shows unavailable and a tap opens
 * SettingsActivity instead. updateTile asks the system to bind the tile, so that onStartListening
 * runs again and reads fresh state.
 */
package app.soldavo.android.netblocker.quicksetting;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import app.prefs.PreferenceStore;
import app.soldavo.android.netblocker.MainActivity;
import app.soldavo.android.netblocker.setting.SettingsActivity;
import app.soldavo.android.netblocker.vpn.XVpnService;

/**
 * Quick-settings tile: shows whether the VPN is on and toggles it, while the quick-settings
 * feature is on (purchased, or switched on during the free trial).
 */
public class XTileService extends TileService {

    /**
     * Asks the system to bind the tile so that it shows the current state.
     */
    public static void updateTile(Context context) {
        try {
            TileService.requestListeningState(context, new ComponentName(context, XTileService.class));
        } catch (Exception ex) {
            Log.e("appdev_netblocker", "XTileService: updateTile: " + ex);
        }
    }

    public final boolean isEnabled(PreferenceStore prefs) {
        // This is the same rule as the widget's: switched on, and either purchased or within the
        // free trial.
        return prefs.isQuickSettings() && (prefs.isPurchasedQuickSettings() || !prefs.isFreeTrialExpired());
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        Tile tile = getQsTile();
        if (tile == null) {
            return;
        }
        PreferenceStore prefs = new PreferenceStore(this);
        int status = prefs.getVpnStatus();
        if (!isEnabled(prefs)) {
            tile.setState(Tile.STATE_UNAVAILABLE);
        } else if (status == 1 || status == 3 || status == 4) {
            tile.setState(Tile.STATE_ACTIVE);
        } else {
            tile.setState(Tile.STATE_INACTIVE);
        }
        tile.updateTile();
    }

    @Override
    public void onClick() {
        super.onClick();
        PreferenceStore prefs = new PreferenceStore(this);
        if (!isEnabled(prefs)) {
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityAndCollapse(intent);
            return;
        }
        int state;
        // Only status 2 starts the VPN. Every other status, including 3 and 4, sends a stop.
        if (prefs.getVpnStatus() == 2) {
            // A non-null intent from prepare means consent is still missing.
            if (VpnService.prepare(this) != null) {
                // the user's consent is asked for in the app
                Intent intent = new Intent(this, MainActivity.class);
                intent.setAction("action_start_vpn");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityAndCollapse(intent);
                return;
            }
            XVpnService.sendStartVpn(this, "tile", true, true, prefs.needsReloadAppList(), false, false);
            // The tile state follows the command just sent, not a status read back.
            state = Tile.STATE_ACTIVE;
        } else {
            XVpnService.sendStopVpn(this, "tile", true);
            state = Tile.STATE_INACTIVE;
        }
        // getQsTile can return null, so it is checked again here.
        Tile tile = getQsTile();
        if (tile != null) {
            tile.setState(state);
            tile.updateTile();
        }
    }
}
