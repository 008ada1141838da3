package work.runner;

import android.content.Context;
import android.os.PowerManager;

import java.util.WeakHashMap;

import androidx.work.Logger;
import util.Strings;

/**
 * Factory to create partial {@link android.os.PowerManager.WakeLock}s.
 */
public class WakeLockFactory {

    public static final String TAG = Logger.createTag("WakeLocks");
    /**
     * Weak keys let a wake lock be garbage-collected once callers drop it. Access is synchronized
     * because WeakHashMap is not thread-safe.
     */
    public static final WeakHashMap<PowerManager.WakeLock, String> heldWakeLocks = new WeakHashMap<>();

    /**
     * @param context  A {@link Context}; its application context is used
     * @param tag Some tag
     * @return A partial {@link PowerManager.WakeLock} instance
     */
    public static PowerManager.WakeLock newWakeLock(Context context, String tag) {
        String wrappedTag = Strings.concat("WorkManager: ", tag);
        // The application context is used so that no Activity context is kept alive through the
        // system service.
        PowerManager powerManager = (PowerManager) context.getApplicationContext()
                .getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wrappedTag);
        synchronized (heldWakeLocks) {
            heldWakeLocks.put(wakeLock, wrappedTag);
        }
        return wakeLock;
    }
}
