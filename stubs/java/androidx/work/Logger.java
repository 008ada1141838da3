// Stand-in for WorkManager's Logger: tags are prefixed with "WM-" and cut to the 23 characters
// that android.util.Log accepts; log(tag, message) writes a debug line.
package androidx.work;

import android.util.Log;

public class Logger {

    private static final int MAX_TAG_LENGTH = 23;
    private static final String TAG_PREFIX = "WM-";
    private static final Logger INSTANCE = new Logger();

    public static String createTag(String tag) {
        StringBuilder builder = new StringBuilder(MAX_TAG_LENGTH);
        builder.append(TAG_PREFIX);
        builder.append(tag.length() > MAX_TAG_LENGTH - TAG_PREFIX.length()
                ? tag.substring(0, MAX_TAG_LENGTH - TAG_PREFIX.length()) : tag);
        return builder.toString();
    }

    public static Logger get() {
        return INSTANCE;
    }

    public void log(String tag, String message) {
        Log.d(tag, message);
    }
}
