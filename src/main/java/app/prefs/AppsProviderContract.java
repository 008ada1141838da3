package app.prefs;

import android.net.Uri;

/**
 * URIs of common.XProvider. The first path segment is the table name (see XProvider's UriMatcher).
 * A preference is read and written under PREFERENCE_URI + "/" + key; XProvider notifies
 * PREFERENCE_URI + "/{insert|update}/" + key + "/" + value.
 */
public final class AppsProviderContract {

    public static final String AUTHORITY = "app.appdev.android.netblocker.provider";

    public static final Uri PREFERENCE_URI = Uri.parse("content://" + AUTHORITY + "/preference");
    public static final Uri APPS_URI = Uri.parse("content://" + AUTHORITY + "/apps");
    public static final Uri PROFILES_URI = Uri.parse("content://" + AUTHORITY + "/profiles");
    public static final Uri SCHEDULER_URI = Uri.parse("content://" + AUTHORITY + "/scheduler");
    public static final Uri APP_GROUPS_URI = Uri.parse("content://" + AUTHORITY + "/app_groups");
    /**
     * Notify-only (no provider path): lies below APPS_URI, so the observers on APPS_URI (registered
     * with descendants) reload the app list and its titles.
     */
    public static final Uri APP_LABELS_URI = Uri.parse("content://" + AUTHORITY + "/apps/labels");

    private AppsProviderContract() {
    }
}
