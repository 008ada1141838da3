package group;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import app.gallery.AlbumFolder;
import app.prefs.AppsProviderContract;

/**
 * Accessor of the provider's app_groups table. A group's _id is the app_group_id of its apps
 * rows; the other columns hold AlbumFolder's name, sortOrder, expanded and position.
 * Groups are returned with empty app lists: the list builder adds the apps.
 */
public class GroupsDatabase {

    public static final String TAG = "GroupsDatabase:";

    public final Context context;

    public GroupsDatabase(Context context) {
        this.context = context;
    }

    /**
     * Up to limit groups (limit < 0 = all); sorted by position, else in insertion order.
     */
    public ArrayList<AlbumFolder> getGroups(boolean sorted, int limit) {
        ArrayList<AlbumFolder> groups = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(AppsProviderContract.APP_GROUPS_URI, null, null, null,
                    sorted ? "position ASC, _id ASC" : "_id ASC");
            if (cursor != null) {
                while (cursor.moveToNext() && (limit < 0 || groups.size() < limit)) {
                    groups.add(new AlbumFolder(cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                            cursor.getString(cursor.getColumnIndexOrThrow("name")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("sort_order")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("expanded")) == 1,
                            cursor.getInt(cursor.getColumnIndexOrThrow("position"))));
                }
            }
        } catch (Exception e) {
            Log.e("appdev_netblocker", TAG + "getGroups: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return groups;
    }

    /**
     * Writes name, sort order, expanded state and position of the group with group.folderId.
     */
    public boolean updateGroup(AlbumFolder group) {
        int count = 0;
        try {
            count = context.getContentResolver().update(AppsProviderContract.APP_GROUPS_URI, toValues(group),
                    "_id=?", new String[]{Long.toString(group.folderId)});
        } catch (Exception e) {
            Log.e("appdev_netblocker", TAG + "updateGroup: " + e);
        }
        return count > 0;
    }

    private static ContentValues toValues(AlbumFolder group) {
        ContentValues values = new ContentValues();
        values.put("name", group.name);
        values.put("sort_order", group.sortOrder);
        values.put("expanded", group.expanded ? 1 : 0);
        values.put("position", group.position);
        return values;
    }
}
