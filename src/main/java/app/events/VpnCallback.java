package app.events;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

/**
 * What VpnEventHandler needs from the VPN service while it builds or replaces the VPN on its own
 * thread. XVpnService implements it with the members it already has.
 */
public interface VpnCallback {

    boolean addAllowedApp(VpnService.Builder builder, String app);

    boolean addDisallowedApp(VpnService.Builder builder, String app);

    void startUpdater();

    void closeInterface(ParcelFileDescriptor vpnInterface);

    void stopVpn(boolean stopService);
}
