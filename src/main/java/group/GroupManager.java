package group;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import java.util.ArrayList;

import app.gallery.AlbumFolder;
import app.gallery.MediaItem;
import app.prefs.AppsProviderContract;
import app.prefs.PreferenceStore;
import app.soldavo.android.netblocker.R;
import applist.AppListManager;

/**
 * App groups: the create-group dialog, the options for the apps selected in a group, the default
 * groups and the removal of custom groups when the create-group feature is withdrawn. Default
 * group i is the app_groups row with _id i + 1; custom groups get higher ids.
 */
public class GroupManager {
    private static final String TAG = "appdev_netblocker";
    private static final String LOG_PREFIX = "GroupManager: ";

    /**
     * Names of the default groups: user apps (_id 1) and system apps (_id 2).
     */
    public static final int[] DEFAULT_GROUPS = new int[]{R.string.user_apps, R.string.system_apps};

    /**
     * Reports of the create-group dialog.
     */
    public interface Listener {
        /**
         * The name cannot be saved; errorMsg tells why.
         */
        void onNameChanged(String errorMsg);

        void onGroupSaved(AlbumFolder group);

        void onDismissed();

        /**
         * Creating a group needs the purchase: neither purchased nor in a running free trial.
         */
        void onUpgradeRequired();
    }

    /**
     * Reports of the group options.
     */
    public interface OnGroupActionListener {
        void onGroupChanged(AlbumFolder group);

        void onMessage(String message);

        void onDefaultGroupsRestored();

        void onPurchaseRequired();
    }

    public final Context context;
    public final AppListManager appListManager;
    public final GroupsDatabase groupsDatabase;
    public AlertDialog createGroupDialog;
    public PopupMenu groupOptionsMenu;

    public GroupManager(Context context, AppListManager appListManager, GroupsDatabase groupsDatabase) {
        this.context = context;
        this.appListManager = appListManager != null ? appListManager : new AppListManager(context);
        this.groupsDatabase = groupsDatabase != null ? groupsDatabase : new GroupsDatabase(context);
    }

    /**
     * The default group of an app that has no group of its own.
     */
    public static long getDefaultGroupId(boolean isSystem) {
        return isSystem ? 2 : 1;
    }

    /**
     * Asks for a name and saves the new group. With checkPurchase, a user who has neither bought
     * the feature nor a running free trial gets onUpgradeRequired instead.
     */
    public void showCreateGroupDialog(boolean checkPurchase, PreferenceStore prefs, final Listener listener) {
        if (checkPurchase && !prefs.isPurchasedCreateGroup() && prefs.isFreeTrialExpired()) {
            listener.onUpgradeRequired();
            return;
        }
        if (createGroupDialog != null && createGroupDialog.isShowing()) {
            return;
        }
        final EditText nameInput = new EditText(context);
        nameInput.setSingleLine(true);
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        nameInput.setHint(R.string.group_name);
        createGroupDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.create_app_group)
                .setView(nameInput)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        listener.onDismissed();
                    }
                })
                .create();
        createGroupDialog.show();
        // Set after show() so an invalid name keeps the dialog open.
        createGroupDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameInput.getText().toString().trim();
                String errorMsg = null;
                if (TextUtils.isEmpty(name)) {
                    errorMsg = context.getString(R.string.group_name_empty);
                } else if (hasGroup("name=?", name)) {
                    errorMsg = context.getString(R.string.group_name_exists);
                }
                AlbumFolder group = null;
                if (errorMsg == null) {
                    group = addGroup(name);
                    if (group == null) {
                        errorMsg = context.getString(R.string.failed_to_save_group);
                    }
                }
                if (errorMsg != null) {
                    nameInput.setError(errorMsg);
                    listener.onNameChanged(errorMsg);
                    return;
                }
                createGroupDialog.dismiss();
                listener.onGroupSaved(group);
            }
        });
    }

    /**
     * Options for the apps selected in group: move them to a new group (a paid feature) or to
     * another group, or restore the default groups (the custom groups go, their apps back in
     * their default group).
     */
    public void showGroupOptions(View anchor, Object unused, final AlbumFolder group, final PreferenceStore prefs,
                                 final OnGroupActionListener listener) {
        final ArrayList<MediaItem> selectedApps = new ArrayList<>();
        if (group.items != null) {
            for (MediaItem app : group.items) {
                if (app.selected) {
                    selectedApps.add(app);
                }
            }
        }
        final ArrayList<AlbumFolder> targets = new ArrayList<>();
        for (AlbumFolder other : groupsDatabase.getGroups(true, 1001)) {
            if (other.folderId != group.folderId) {
                targets.add(other);
            }
        }
        if (groupOptionsMenu != null) {
            groupOptionsMenu.dismiss();
        }
        groupOptionsMenu = new PopupMenu(context, anchor);
        Menu menu = groupOptionsMenu.getMenu();
        // Item ids: 0 new group, 1 restore defaults, 2 + i move to targets[i].
        menu.add(Menu.NONE, 0, Menu.NONE, R.string.new_group);
        for (int i = 0; i < targets.size(); i++) {
            menu.add(Menu.NONE, 2 + i, Menu.NONE, context.getString(R.string.move_to_ps, targets.get(i).name));
        }
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.restore_default_groups);
        groupOptionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == 0) {
                    if (!prefs.isPurchasedCreateGroup() && prefs.isFreeTrialExpired()) {
                        listener.onPurchaseRequired();
                        return true;
                    }
                    showCreateGroupDialog(false, prefs, new Listener() {
                        @Override
                        public void onNameChanged(String errorMsg) {
                            listener.onMessage(errorMsg);
                        }

                        @Override
                        public void onGroupSaved(AlbumFolder newGroup) {
                            moveApps(selectedApps, newGroup);
                            listener.onGroupChanged(newGroup);
                        }

                        @Override
                        public void onDismissed() {
                        }

                        @Override
                        public void onUpgradeRequired() {
                            listener.onPurchaseRequired();
                        }
                    });
                } else if (itemId == 1) {
                    boolean hasCustomGroups = hasGroup("_id>?", String.valueOf(DEFAULT_GROUPS.length));
                    if (hasCustomGroups) {
                        removeCustomGroups();
                    }
                    if (!hasCustomGroups && checkDefaultGroups()) {
                        listener.onMessage(context.getString(R.string.default_groups_already_exist));
                    } else {
                        listener.onDefaultGroupsRestored();
                    }
                } else {
                    AlbumFolder target = targets.get(itemId - 2);
                    moveApps(selectedApps, target);
                    listener.onGroupChanged(target);
                }
                return true;
            }
        });
        groupOptionsMenu.show();
    }

    /**
     * Deletes every custom group and puts its apps back in their default group. The default
     * groups stay.
     */
    public void removeCustomGroups() {
        try {
            ContentResolver resolver = context.getContentResolver();
            String lastDefaultId = String.valueOf(DEFAULT_GROUPS.length);
            resolver.delete(AppsProviderContract.APP_GROUPS_URI, "_id>?", new String[]{lastDefaultId});
            resetAppGroups("app_group_id>?", lastDefaultId);
            checkDefaultGroups();
            resolver.notifyChange(AppsProviderContract.APP_GROUPS_URI, null);
            resolver.notifyChange(AppsProviderContract.APPS_URI, null);
        } catch (Exception e) {
            Log.e(TAG, LOG_PREFIX + "removeCustomGroups: " + e);
        }
    }

    /**
     * The create-group feature is withdrawn: the custom groups go.
     */
    public void disableGroups() {
        removeCustomGroups();
    }

    /**
     * Inserts each missing default group. Returns false when one was missing and has just been
     * inserted.
     */
    public boolean checkDefaultGroups() {
        boolean allPresent = true;
        ContentResolver resolver = context.getContentResolver();
        for (int i = 0; i < DEFAULT_GROUPS.length; i++) {
            String id = String.valueOf(i + 1);
            boolean present = false;
            try (Cursor cursor = resolver.query(AppsProviderContract.APP_GROUPS_URI, null, "_id=?", new String[]{id}, null)) {
                present = cursor != null && cursor.moveToFirst();
            } catch (Exception e) {
                Log.e(TAG, LOG_PREFIX + "checkDefaultGroups: " + e);
            }
            if (!present) {
                ContentValues values = new ContentValues();
                values.put("_id", i + 1);
                values.put("name", context.getString(DEFAULT_GROUPS[i]));
                resolver.insert(AppsProviderContract.APP_GROUPS_URI, values);
                allPresent = false;
            }
        }
        return allPresent;
    }

    public void dismissDialogs() {
        if (createGroupDialog != null && createGroupDialog.isShowing()) {
            createGroupDialog.dismiss();
        }
        if (groupOptionsMenu != null) {
            groupOptionsMenu.dismiss();
        }
    }

    /**
     * The one-time migration to app groups: inserts the default groups and puts every app that
     * has no group yet into its default group.
     */
    public void execute() {
        try {
            checkDefaultGroups();
            resetAppGroups("app_group_id<?", "1");
            context.getContentResolver().notifyChange(AppsProviderContract.APPS_URI, null);
        } catch (Exception e) {
            Log.e(TAG, LOG_PREFIX + "execute: " + e);
        }
    }

    /**
     * Moves the apps matched by selection (one argument) to their default group.
     */
    private void resetAppGroups(String selection, String arg) {
        ContentResolver resolver = context.getContentResolver();
        for (int isSystem = 0; isSystem < 2; isSystem++) {
            ContentValues values = new ContentValues();
            values.put("app_group_id", getDefaultGroupId(isSystem == 1));
            resolver.update(AppsProviderContract.APPS_URI, values, selection + " and is_system=?",
                    new String[]{arg, String.valueOf(isSystem)});
        }
    }

    private boolean hasGroup(String selection, String arg) {
        try (Cursor cursor = context.getContentResolver().query(AppsProviderContract.APP_GROUPS_URI, null,
                selection, new String[]{arg}, null)) {
            return cursor != null && cursor.moveToFirst();
        } catch (Exception e) {
            Log.e(TAG, LOG_PREFIX + "hasGroup: " + e);
            return false;
        }
    }

    /**
     * Saves a new custom group; null when the insert failed. The default groups are made sure of
     * first, so a custom group never takes a default id.
     */
    private AlbumFolder addGroup(String name) {
        try {
            checkDefaultGroups();
            ContentValues values = new ContentValues();
            values.put("name", name);
            Uri uri = context.getContentResolver().insert(AppsProviderContract.APP_GROUPS_URI, values);
            if (uri == null) {
                return null;
            }
            context.getContentResolver().notifyChange(AppsProviderContract.APP_GROUPS_URI, null);
            return new AlbumFolder(Long.parseLong(uri.getLastPathSegment()), name, -3, false, 0);
        } catch (Exception e) {
            Log.e(TAG, LOG_PREFIX + "addGroup: " + e);
            return null;
        }
    }

    private void moveApps(ArrayList<MediaItem> apps, AlbumFolder target) {
        for (MediaItem app : apps) {
            appListManager.setAppGroupId(false, app.packageName, target.folderId);
        }
        context.getContentResolver().notifyChange(AppsProviderContract.APPS_URI, null);
    }
}
