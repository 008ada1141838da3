/*
 * Builds the whole schema of netblocker.db the first time it is opened. onUpgrade is empty, so
 * existing databases keep the tables they were created with.
 */
package prefs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Schema of common.XProvider: one table per provider path (preference, apps, profiles, scheduler,
 * app_groups). The four row tables use AUTOINCREMENT keys because XProvider resets their
 * SQLITE_SEQUENCE row after deleting every row.
 */
public class PreferenceDbHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "netblocker.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database instead of
     * onCreate.
     */
    public static final int DATABASE_VERSION = 1;

    public PreferenceDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE on _key keeps one row per key, so a plain second insert of the same key fails.
        db.execSQL("CREATE TABLE preference (_key TEXT UNIQUE, value TEXT)");
        // Apps start in app_group_id 0, below both default group ids 1 and 2. This is the value
        // that the groups migration's app_group_id<1 update moves into a default group.
        db.execSQL("CREATE TABLE apps (app_id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER, name TEXT,"
                + " package TEXT NOT NULL, summary TEXT, is_system INTEGER DEFAULT 0, is_launchable INTEGER DEFAULT 0,"
                + " app_group_id INTEGER DEFAULT 0, use_vpn INTEGER DEFAULT 0, blocked_wifi INTEGER DEFAULT 0,"
                + " blocked_mobile INTEGER DEFAULT 0, user_id INTEGER DEFAULT 0, selected_last_time INTEGER DEFAULT 0,"
                + " is_showing_warning INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE profiles (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL,"
                + " summary TEXT, config TEXT, updated_time INTEGER)");
        db.execSQL("CREATE TABLE scheduler (_id INTEGER PRIMARY KEY AUTOINCREMENT, start_time INTEGER NOT NULL,"
                + " end_time INTEGER NOT NULL, enabled INTEGER NOT NULL DEFAULT 1)");
        // sort_order defaults to -3, the value addGroup passes for a new group. expanded defaults
        // to 1, so new groups start open.
        db.execSQL("CREATE TABLE app_groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                + " sort_order INTEGER DEFAULT -3, position INTEGER DEFAULT 0, expanded INTEGER DEFAULT 1)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
