/*
 * Exposes the app's SQLite tables through a ContentProvider whose URI path names the table
 * directly. After UriMatcher accepts a known path, insert, query, update and delete all use the
 * first path segment as the table name. The preference/<key> form addresses rows by their _key
 * column, while apps, profiles, scheduler and app_groups pass the caller's selection straight to
 * SQLite. Only preference inserts and updates send change notifications, built from the key and
 * value. Each data operation catches its own exceptions and returns null or 0 instead of throwing,
 * and an unfiltered delete on the four list tables also resets that table's autoincrement counter.
 */
package app.soldavo.android.netblocker.common;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import app.prefs.AppsProviderContract;
import prefs.PreferenceDbHelper;

public class XProvider extends ContentProvider {

    /**
     * The matcher knows only the provider authority registered below. match returns one of the int
     * codes, or NO_MATCH, which reaches each method's default branch.
     */
    public static final UriMatcher uriMatcher;
    /**
     * dbHelper is null when onCreate had no context. Every data method then throws inside its try
     * block and returns its failure value.
     */
    public PreferenceDbHelper dbHelper;

    // Used for the UriMatcher
    private static final int PREFERENCE_KEY = 1;
    /**
     * PREFERENCE is registered, but no method has a case for it. A bare preference URI is
     * therefore logged as unknown and gets null or 0.
     */
    private static final int PREFERENCE = 2;
    private static final int APPS = 4;
    private static final int PROFILES = 5;
    private static final int SCHEDULER = 6;
    private static final int APP_GROUPS = 7;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The * wildcard matches exactly one path segment of any text, so preference/<key> matches
        // while preference/a/b does not.
        uriMatcher.addURI("app.appdev.android.netblocker.provider", "preference/*", PREFERENCE_KEY);
        uriMatcher.addURI("app.appdev.android.netblocker.provider", "preference", PREFERENCE);
        uriMatcher.addURI("app.appdev.android.netblocker.provider", "apps", APPS);
        uriMatcher.addURI("app.appdev.android.netblocker.provider", "profiles", PROFILES);
        uriMatcher.addURI("app.appdev.android.netblocker.provider", "scheduler", SCHEDULER);
        uriMatcher.addURI("app.appdev.android.netblocker.provider", "app_groups", APP_GROUPS);
    }

    @Override
    public boolean onCreate() {
        // onCreate returns true, reporting the provider as loaded, even when no helper was built.
        Context context = getContext();
        if (context != null) {
            dbHelper = new PreferenceDbHelper(context);
        }
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri insertUri = null;
        try {
            // A null database returns null before any insert is tried; errors opening it fall to
            // the catch below.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db == null) {
                return null;
            }

            long rowId;
            String packageName;
            String name;

            int uriType = uriMatcher.match(uri);
            switch (uriType) {
                case PREFERENCE_KEY: {
                    String key = values.getAsString("_key");
                    String value = values.getAsString("value");

                    // The table is taken from the URI path, here preference, and the given values,
                    // including _key and value, become the row. rowId is -1 when SQLite rejects
                    // the row, and then no notification is sent.
                    rowId = db.insert(uri.getPathSegments().get(0), null, values);
                    if (rowId >= 0) {
                        // The notification URI holds the key and value as raw path text. For
                        // example, key theme and value dark give PREFERENCE_URI/insert/theme/dark,
                        // so observers can read both from the path.
                        insertUri = Uri.parse(AppsProviderContract.PREFERENCE_URI.toString() + "/insert/" + key + "/" + value);
                        getContext().getContentResolver().notifyChange(insertUri, null);
                    }
                    break;
                }
                case APPS: {
                    // An apps row needs a non-null package value; otherwise nothing is inserted
                    // and null is returned. The returned URI carries the package name, and no
                    // change notification is sent.
                    packageName = values.getAsString("package");
                    if (packageName != null) {
                        rowId = db.insert(uri.getPathSegments().get(0), null, values);
                        if (rowId >= 0) {
                            insertUri = Uri.parse(AppsProviderContract.APPS_URI.toString() + "/insert/" + packageName);
                        }
                    }
                    break;
                }
                case PROFILES: {
                    name = values.getAsString("name");
                    if (name != null) {
                        rowId = db.insert(uri.getPathSegments().get(0), null, values);
                        if (rowId >= 0) {
                            insertUri = Uri.parse(AppsProviderContract.PROFILES_URI.toString() + "/insert/" + name);
                        }
                    }
                    break;
                }
                case SCHEDULER: {
                    // Scheduler and app group rows have no required column, and their returned URI
                    // carries the new row id instead of a name.
                    rowId = db.insert(uri.getPathSegments().get(0), null, values);
                    if (rowId >= 0) {
                        insertUri = Uri.parse(AppsProviderContract.SCHEDULER_URI.toString() + "/insert/" + rowId);
                    }
                    break;
                }
                case APP_GROUPS: {
                    rowId = db.insert(uri.getPathSegments().get(0), null, values);
                    if (rowId >= 0) {
                        insertUri = Uri.parse(AppsProviderContract.APP_GROUPS_URI.toString() + "/insert/" + rowId);
                    }
                    break;
                }
                default: {
                    Log.w("appdev_netblocker", "XProvider:" + "insert: unknown URI = " + uri);
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("appdev_netblocker", "XProvider:" + "insert: failed: " + e);
            return null;
        }

        // insertUri stays null for unknown URIs, missing required columns and failed inserts, so
        // callers see null as the failure signal.
        return insertUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            if (db == null) {
                return null;
            }

            int uriType = uriMatcher.match(uri);
            switch (uriType) {
                case PREFERENCE_KEY: {
                    // Get prefName from url
                    String key = uri.getPathSegments().get(1);
                    // The key comes from the second path segment and replaces any caller
                    // selection. Projection is ignored, so all columns come back.
                    cursor = db.query(uri.getPathSegments().get(0), null,
                            "_key=?", new String[]{key}, null, null, sortOrder);
                    break;
                }
                case APPS:
                case PROFILES:
                case SCHEDULER:
                case APP_GROUPS: {
                    // For the list tables, the caller's projection, selection, arguments and sort
                    // order pass through unchanged.
                    cursor = db.query(uri.getPathSegments().get(0), projection, selection, selectionArgs,
                            null, null, sortOrder);
                    break;
                }
                default: {
                    Log.w("appdev_netblocker", "XProvider:" + "query: unknown URI = " + uri);
                }
            }

        } catch (Exception e) {
            // A failure leaves cursor null, and that is what the caller receives.
            Log.e("appdev_netblocker", "XProvider:" + "query: failed: " + e);
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int updateCount = 0;

        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db == null) {
                return 0;
            }

            String key;
            String value;

            int uriType = uriMatcher.match(uri);
            switch (uriType) {
                case PREFERENCE_KEY: {
                    key = uri.getPathSegments().get(1);
                    value = values.getAsString("value");
                    // A preference update needs a value column in values; without one nothing is
                    // written and 0 is returned. The notification URI is built like the insert
                    // one, with update in place of insert.
                    if (value != null) {
                        updateCount = db.update(uri.getPathSegments().get(0),
                                values, "_key=?", new String[]{key});
                        if (updateCount > 0) {
                            Uri updateUri = Uri.parse(AppsProviderContract.PREFERENCE_URI.toString() + "/update/"
                                    + uri.getPathSegments().get(1) + "/" + value);
                            getContext().getContentResolver().notifyChange(updateUri, null);
                        }
                    }
                    break;
                }
                case APPS:
                case PROFILES:
                case SCHEDULER:
                case APP_GROUPS: {
                    updateCount = db.update(uri.getPathSegments().get(0), values,
                            selection, selectionArgs);
                    break;
                }
                default: {
                    Log.w("appdev_netblocker", "XProvider:" + "update: unknown URI = " + uri);
                }
            }
        } catch (Exception e) {
            Log.e("appdev_netblocker", "XProvider:" + "update: failed: " + e);
        }

        return updateCount;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deleteCount = 0;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db == null) {
                return 0;
            }

            int uriType = uriMatcher.match(uri);
            switch (uriType) {
                case PREFERENCE_KEY: {
                    String key = uri.getPathSegments().get(1);
                    // Deleting a preference key removes only rows whose _key matches and never
                    // touches the sequence table.
                    deleteCount = db.delete(uri.getPathSegments().get(0), "_key = ?",
                            new String[]{key});
                    break;
                }
                case APPS: {
                    deleteCount = db.delete(uri.getPathSegments().get(0), selection, selectionArgs);
                    // A null selection deletes every row. The table's SQLITE_SEQUENCE entry is
                    // then removed so the next AUTOINCREMENT id starts from 1 again. For example,
                    // after rows 1 to 10 are deleted, the next insert gets id 1 rather than 11.
                    if (selection == null && deleteCount > 0) {
                        // Reset the apps sequence to start at 1
                        resetSequence(db, "apps");
                    }
                    break;
                }
                case PROFILES: {
                    deleteCount = db.delete(uri.getPathSegments().get(0), selection, selectionArgs);
                    if (selection == null && deleteCount > 0) {
                        // Reset the profiles sequence to start at 1
                        resetSequence(db, "profiles");
                    }
                    break;
                }
                case SCHEDULER: {
                    deleteCount = db.delete(uri.getPathSegments().get(0), selection, selectionArgs);
                    if (selection == null && deleteCount > 0) {
                        // Reset the scheduler sequence to start at 1
                        resetSequence(db, "scheduler");
                    }
                    break;
                }
                case APP_GROUPS: {
                    deleteCount = db.delete(uri.getPathSegments().get(0), selection, selectionArgs);
                    if (selection == null && deleteCount > 0) {
                        // Reset the app_groups sequence to start at 1
                        resetSequence(db, "app_groups");
                    }
                    break;
                }
                default: {
                    Log.w("appdev_netblocker", "XProvider:" + "delete: unknown URI = " + uri);
                }
            }

        } catch (Exception e) {
            Log.e("appdev_netblocker", "XProvider:" + "delete: failed: " + e);
        }

        return deleteCount;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    public final void resetSequence(SQLiteDatabase db, String tableName) {
        // tableName is joined into the SQL text, and in this class only the fixed table names from
        // delete are passed. If execSQL throws, delete's catch logs the error and the count of
        // deleted rows is still returned.
        String sql = "DELETE FROM " + "SQLITE_SEQUENCE" + " WHERE NAME = '" + tableName + "'";
        db.execSQL(sql);
    }
}
