// Stand-in for the upload SDK's error log.
package logging;

import android.util.Log;

public final class AppLog {

    private static final String TAG = "AppLog";

    private AppLog() {
    }

    public static void log(String message, Throwable error) {
        Log.e(TAG, message, error);
    }
}
