package app.prefs;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

/**
 * One shared partial wake lock that keeps the CPU awake from sending a VPN command until the
 * service has handled it. It is not reference-counted: one release undoes any number of acquires.
 */
public final class WakeLockHelper {

	public static final long DEFAULT_TIMEOUT = 60000L;

	private static PowerManager.WakeLock wakeLock;

	private WakeLockHelper() {
	}

	/**
	 * A timeout of 0 or less holds the lock until release.
	 */
	public static synchronized void acquire(Context context, long timeoutMillis) {
		try {
			if (wakeLock == null) {
				PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
				if (pm == null) {
					return;
				}
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "netblocker:vpn");
				wakeLock.setReferenceCounted(false);
			}
			if (timeoutMillis > 0) {
				wakeLock.acquire(timeoutMillis);
			} else {
				wakeLock.acquire();
			}
		} catch (RuntimeException e) {
			Log.e("appdev_netblocker", "WakeLockHelper: acquire: " + e);
		}
	}

	public static synchronized void release(Context context) {
		try {
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
		} catch (RuntimeException e) {
			Log.e("appdev_netblocker", "WakeLockHelper: release: " + e);
		}
	}
}
