package applist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import app.gallery.MediaItem;
import app.gallery.SelectionEntry;
import app.prefs.AppsProviderContract;

/**
 * Accessor of the provider's apps table (one row per installed package). The leading boolean of
 * the write methods tells whether to notify APPS_URI afterwards; the provider itself never
 * notifies for this table. Block flags are kept as use_vpn = blocked_wifi OR blocked_mobile.
 */
public class AppListManager {

    public static final String TAG = "AppListManager:";

    public final Context context;

    public AppListManager(Context context) {
        this.context = context;
    }

    /**
     * Number of rows in the apps table.
     */
    public int getAppCount() {
        return count(null, null);
    }

    /**
     * Number of apps selected at least once (selected_last_time set).
     */
    public int getRecentAppCount() {
        return count("selected_last_time>?", new String[]{"0"});
    }

    /**
     * Apps selected at least once, most recent first, each as an item entry; limit -1 = all.
     */
    public ArrayList<SelectionEntry> getRecentApps(int limit) {
        ArrayList<SelectionEntry> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(AppsProviderContract.APPS_URI, null,
                    "selected_last_time>?", new String[]{"0"}, "selected_last_time DESC");
            if (cursor != null) {
                while (cursor.moveToNext() && (limit < 0 || list.size() < limit)) {
                    list.add(new SelectionEntry(toItem(cursor), null));
                }
            }
        } catch (Exception e) {
            Log.e("appdev_netblocker", TAG + "getRecentApps: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Every row of the apps table, in insertion order.
     */
    public ArrayList<MediaItem> getApps() {
        ArrayList<MediaItem> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(AppsProviderContract.APPS_URI, null, null, null, "app_id ASC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    list.add(toItem(cursor));
                }
            }
        } catch (Exception e) {
            Log.e("appdev_netblocker", TAG + "getApps: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Packages of the user to route into the VPN: type 0 every app blocked on any network
     * (use_vpn), 1 the apps blocked on Wi-Fi, 2 the apps blocked on mobile data.
     */
    public ArrayList<String> getBlockedPackages(int userId, int type) {
        ArrayList<String> packages = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(AppsProviderContract.APPS_URI, new String[]{"package"},
                    blockColumn(type) + "=? and user_id=?", new String[]{"1", Integer.toString(userId)}, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    packages.add(cursor.getString(0));
                }
            }
        } catch (Exception e) {
            Log.e("appdev_netblocker", TAG + "getBlockedPackages: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return packages;
    }

    /**
     * Deletes every row; the provider then restarts app_id at 1.
     */
    public void deleteAllApps(boolean notify) {
        try {
            context.getContentResolver().delete(AppsProviderContract.APPS_URI, null, null);
        } catch (Exception e) {
            Log.e("appdev_netblocker", TAG + "deleteAllApps: " + e);
        }
        notifyApps(notify);
    }

    /**
     * Inserts one row per item (app_id is assigned by the table).
     */
    public void insertApps(boolean notify, ArrayList<MediaItem> apps) {
        try {
            for (MediaItem app : apps) {
                context.getContentResolver().insert(AppsProviderContract.APPS_URI, toValues(app));
            }
        } catch (Exception e) {
            Log.e("appdev_netblocker", TAG + "insertApps: " + e);
        }
        notifyApps(notify);
    }

    /**
     * Inserts one row (app_id is assigned by the table).
     */
    public void insertApp(boolean notify, MediaItem app) {
        try {
            context.getContentResolver().insert(AppsProviderContract.APPS_URI, toValues(app));
        } catch (Exception e) {
            Log.e("appdev_netblocker", TAG + "insertApp: " + e);
        }
        notifyApps(notify);
    }

    /**
     * Deletes the rows of one package; returns the number of rows deleted.
     */
    public int deleteApp(boolean notify, String packageName) {
        int count = 0;
        try {
            count = context.getContentResolver().delete(AppsProviderContract.APPS_URI, "package=?", new String[]{packageName});
        } catch (Exception e) {
            Log.e("appdev_netblocker", TAG + "deleteApp: " + e);
        }
        notifyApps(notify);
        return count;
    }

    /**
     * Blocks or unblocks every package of the uid on all networks; true when a row was updated.
     */
    public boolean setNetBlocked(boolean notify, int uid, boolean blocked) {
        ContentValues values = new ContentValues();
        values.put("use_vpn", blocked ? 1 : 0);
        values.put("blocked_wifi", blocked ? 1 : 0);
        values.put("blocked_mobile", blocked ? 1 : 0);
        return update(notify, values, "uid=?", new String[]{Integer.toString(uid)}) > 0;
    }

    public boolean setWifiBlocked(boolean notify, int uid, boolean wifiBlocked, boolean netBlocked) {
        ContentValues values = new ContentValues();
        values.put("blocked_wifi", wifiBlocked ? 1 : 0);
        values.put("use_vpn", netBlocked ? 1 : 0);
        return update(notify, values, "uid=?", new String[]{Integer.toString(uid)}) > 0;
    }

    public boolean setMobileBlocked(boolean notify, int uid, boolean mobileBlocked, boolean netBlocked) {
        ContentValues values = new ContentValues();
        values.put("blocked_mobile", mobileBlocked ? 1 : 0);
        values.put("use_vpn", netBlocked ? 1 : 0);
        return update(notify, values, "uid=?", new String[]{Integer.toString(uid)}) > 0;
    }

    /**
     * Sets the three flags of every package of the uid from "0"/"1" strings.
     */
    public boolean setBlocked(boolean notify, String uid, String useVpn, String blockedWifi, String blockedMobile) {
        ContentValues values = new ContentValues();
        values.put("use_vpn", Integer.parseInt(useVpn));
        values.put("blocked_wifi", Integer.parseInt(blockedWifi));
        values.put("blocked_mobile", Integer.parseInt(blockedMobile));
        return update(notify, values, "uid=?", new String[]{uid}) > 0;
    }

    /**
     * Blocks or unblocks every app on all networks; returns the number of rows that changed.
     */
    public int setAllBlocked(boolean notify, boolean blocked) {
        String flag = blocked ? "1" : "0";
        ContentValues values = new ContentValues();
        values.put("use_vpn", blocked ? 1 : 0);
        values.put("blocked_wifi", blocked ? 1 : 0);
        values.put("blocked_mobile", blocked ? 1 : 0);
        return update(notify, values, "use_vpn!=? or blocked_wifi!=? or blocked_mobile!=?", new String[]{flag, flag, flag});
    }

    public void setSelectedLastTime(String packageName, long time) {
        ContentValues values = new ContentValues();
        values.put("selected_last_time", time);
        update(false, values, "package=?", new String[]{packageName});
    }

    /**
     * Sets the app-group of one package.
     */
    public boolean setAppGroupId(boolean notify, String packageName, long groupId) {
        ContentValues values = new ContentValues();
        values.put("app_group_id", groupId);
        return update(notify, values, "package=?", new String[]{packageName}) > 0;
    }

    /**
     * Reads one block flag of the package for the user: type 0 any network (use_vpn), 1 Wi-Fi,
     * 2 mobile data. An unknown package is not blocked.
     */
    public boolean isBlocked(String packageName, int userId, int type) {
        return readFlag(blockColumn(type), packageName, userId);
    }

    private boolean readFlag(String column, String packageName, int userId) {
        boolean on = false;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(AppsProviderContract.APPS_URI, new String[]{column},
                    "package=? and user_id=?", new String[]{packageName, Integer.toString(userId)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                on = cursor.getInt(0) == 1;
            }
        } catch (Exception e) {
            Log.e("appdev_netblocker", TAG + "readFlag: " + column + ": " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return on;
    }

    /**
     * Whether the app monitor warns when the package is opened (is_showing_warning).
     */
    public boolean isShowingWarning(String packageName, int userId) {
        return readFlag("is_showing_warning", packageName, userId);
    }

    private static String blockColumn(int type) {
        if (type == 1) {
            return "blocked_wifi";
        } else if (type == 2) {
            return "blocked_mobile";
        }
        return "use_vpn";
    }

    private int count(String selection, String[] selectionArgs) {
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(AppsProviderContract.APPS_URI, new String[]{"count(*)"},
                    selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.e("appdev_netblocker", TAG + "count: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    private int update(boolean notify, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        try {
            count = context.getContentResolver().update(AppsProviderContract.APPS_URI, values, selection, selectionArgs);
        } catch (Exception e) {
            Log.e("appdev_netblocker", TAG + "update: " + e);
        }
        notifyApps(notify);
        return count;
    }

    private void notifyApps(boolean notify) {
        if (notify) {
            context.getContentResolver().notifyChange(AppsProviderContract.APPS_URI, null);
        }
    }

    /**
     * Maps a row to an item with the column-to-member mapping the app list uses.
     */
    public static MediaItem toItem(Cursor cursor) {
        MediaItem item = new MediaItem(cursor.getLong(cursor.getColumnIndexOrThrow("app_id")),
                cursor.getInt(cursor.getColumnIndexOrThrow("uid")),
                cursor.getString(cursor.getColumnIndexOrThrow("name")),
                cursor.getString(cursor.getColumnIndexOrThrow("package")),
                cursor.getString(cursor.getColumnIndexOrThrow("summary")),
                cursor.getInt(cursor.getColumnIndexOrThrow("is_system")) == 1,
                cursor.getInt(cursor.getColumnIndexOrThrow("is_launchable")) == 1);
        item.groupId = cursor.getLong(cursor.getColumnIndexOrThrow("app_group_id"));
        item.netBlocked = cursor.getInt(cursor.getColumnIndexOrThrow("use_vpn")) == 1;
        item.wifiBlocked = cursor.getInt(cursor.getColumnIndexOrThrow("blocked_wifi")) == 1;
        item.mobileBlocked = cursor.getInt(cursor.getColumnIndexOrThrow("blocked_mobile")) == 1;
        item.userId = cursor.getInt(cursor.getColumnIndexOrThrow("user_id"));
        item.selectedLastTime = cursor.getLong(cursor.getColumnIndexOrThrow("selected_last_time"));
        item.showingWarning = cursor.getInt(cursor.getColumnIndexOrThrow("is_showing_warning")) == 1;
        return item;
    }

    private static ContentValues toValues(MediaItem app) {
        ContentValues values = new ContentValues();
        values.put("uid", app.uid);
        values.put("name", app.name);
        values.put("package", app.packageName);
        values.put("summary", app.summary);
        values.put("is_system", app.system ? 1 : 0);
        values.put("is_launchable", app.launchable ? 1 : 0);
        values.put("app_group_id", app.groupId);
        values.put("use_vpn", app.netBlocked ? 1 : 0);
        values.put("blocked_wifi", app.wifiBlocked ? 1 : 0);
        values.put("blocked_mobile", app.mobileBlocked ? 1 : 0);
        values.put("user_id", app.userId);
        values.put("selected_last_time", app.selectedLastTime);
        values.put("is_showing_warning", app.showingWarning ? 1 : 0);
        return values;
    }
}
