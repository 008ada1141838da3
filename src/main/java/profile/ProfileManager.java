/*
 * Saves and applies blocking profiles through the provider's profiles table and runs the two
 * dialogs for them. showProfilesDialog reads the profiles sorted by name. Its positive button
 * opens showNewProfileDialog, which stores a snapshot built by getConfig and then reopens the
 * list. Picking an entry hands it to the caller's ProfileCallback. applyProfile writes a stored
 * config back to the apps rows, matched by package and user_id. Both dialogs are kept in fields so
 * dismissDialogs can close them.
 */
package profile;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.gallery.MediaItem;
import app.gallery.SummaryEntry;
import app.prefs.AppsProviderContract;
import app.prefs.NotificationHelper;
import app.prefs.PreferenceStore;
import app.soldavo.android.netblocker.R;
import app.soldavo.android.netblocker.appwidget.XWidgetProvider;
import applist.AppListManager;

/**
 * Profiles: rows of the profiles table, each a name and a saved configuration, the block flags
 * of every app at the time the profile was saved (a JSON array of apps rows: package, user_id,
 * use_vpn, blocked_wifi, blocked_mobile).
 */
public class ProfileManager {
    private static final String TAG = "appdev_netblocker";
    private static final String LOG_PREFIX = "ProfileManager: ";

    public interface ProfileCallback {
        /**
         * A profile was picked. An entry with a null title stands for the upgrade screen.
         */
        void onProfileSelected(SummaryEntry profile);
    }

    public final Context context;
    /**
     * Kept so dismissDialogs can close them and so showProfilesDialog can refuse to open a second
     * list.
     */
    public AlertDialog profilesDialog, newProfileDialog;

    public ProfileManager(Context context) {
        this.context = context;
    }

    /**
     * Lists the saved profiles, with a button that saves the current blocking as a new profile.
     * With showTrial, once the free trial is over every choice reports the null-title entry, which
     * opens the upgrade screen.
     */
    public void showProfilesDialog(final Context context, final boolean showTrial, AppListManager appListManager,
                                   final PreferenceStore prefs, final ProfileCallback callback) {
        // A list already on screen is left as it is, so repeated taps do not stack dialogs.
        if (profilesDialog != null && profilesDialog.isShowing()) {
            return;
        }
        // Falls back to a new AppListManager, so the new-profile dialog always has a list of apps
        // to snapshot.
        final AppListManager apps = appListManager != null ? appListManager : new AppListManager(context);
        final ArrayList<SummaryEntry> profiles = getProfiles(context);
        // This entry is reported to the callback in place of a profile whenever the upgrade screen
        // is the answer.
        final SummaryEntry upgradeEntry = new SummaryEntry();
        // Only locked when the caller asks for the trial check and the trial has expired; without
        // showTrial nothing is locked.
        final boolean locked = showTrial && prefs.isFreeTrialExpired();
        if (locked) {
            // Inserted at index 0 so the upgrade label heads the list, because labels are built
            // from this list in the same order.
            profiles.add(0, upgradeEntry);
        }
        String[] labels = new String[profiles.size()];
        for (int i = 0; i < labels.length; i++) {
            SummaryEntry profile = profiles.get(i);
            // Any entry with a null title shows the upgrade text instead of an empty label.
            labels[i] = profile.title == null ? context.getString(R.string.upgrade_to_use_profiles) : profile.title;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.profiles)
                .setPositiveButton(R.string.new_profile, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // While locked, asking for a new profile is also answered with the upgrade
                        // entry.
                        if (locked) {
                            callback.onProfileSelected(upgradeEntry);
                        } else {
                            showNewProfileDialog(context, showTrial, apps, prefs, callback);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        // With no profiles and no lock, a message replaces the item list. When locked, the list
        // always holds at least the upgrade label.
        if (labels.length == 0) {
            builder.setMessage(R.string.no_profiles);
        } else {
            builder.setItems(labels, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // When locked, every row, including real profiles, reports the upgrade entry.
                    // Otherwise which indexes profiles directly, since labels was built from it
                    // one to one.
                    callback.onProfileSelected(locked ? upgradeEntry : profiles.get(which));
                }
            });
        }
        // Keeping the shown dialog lets the isShowing guard above see it on the next call.
        profilesDialog = builder.show();
    }

    /**
     * Asks for a name and saves the current block flags of every app as a new profile, then lists
     * the profiles again.
     */
    public final void showNewProfileDialog(final Context context, final boolean showTrial, final AppListManager apps,
                                           final PreferenceStore prefs, final ProfileCallback callback) {
        final EditText nameInput = new EditText(context);
        nameInput.setSingleLine(true);
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        nameInput.setHint(R.string.profile_name);
        // Created with show() so that getButton below returns the real button. Passing a null
        // listener to setPositiveButton leaves the click handling to the listener set next.
        newProfileDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.new_profile)
                .setView(nameInput)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, null)
                .show();
        // Replacing the button's click listener stops the dialog from closing by itself. It is
        // dismissed below only after a non-empty name.
        newProfileDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameInput.getText().toString().trim();
                // A name made only of spaces is empty after trim and is refused here, keeping the
                // dialog open.
                if (TextUtils.isEmpty(name)) {
                    nameInput.setError(context.getString(R.string.profile_name_empty));
                    return;
                }
                ContentValues values = new ContentValues();
                values.put("name", name);
                // The snapshot is taken at save time, so later changes to an app do not alter the
                // stored profile.
                values.put("config", getConfig(apps));
                values.put("updated_time", System.currentTimeMillis());
                // The toast appears only when the insert returns a row Uri. The dialog closes and
                // the list reopens either way.
                if (context.getContentResolver().insert(AppsProviderContract.PROFILES_URI, values) != null) {
                    Toast.makeText(context, context.getString(R.string.saved_profile_ps, name), Toast.LENGTH_SHORT).show();
                }
                newProfileDialog.dismiss();
                // The profiles dialog was closed by its positive button, so the isShowing guard
                // lets this reopen it with the new profile included.
                showProfilesDialog(context, showTrial, apps, prefs, callback);
            }
        });
    }

    /**
     * Sets every app's block flags from the profile's configuration. Returns true when the
     * configuration was read and written.
     */
    public static boolean applyProfile(String config, AppListManager appListManager, NotificationHelper notifier) {
        // A null or empty config means there is nothing to apply. It returns false without
        // touching any row.
        if (TextUtils.isEmpty(config)) {
            return false;
        }
        try {
            // Each element needs package, user_id and the three flags. A missing key makes getInt
            // or getString throw, which ends up in the catch.
            JSONArray apps = new JSONArray(config);
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("use_vpn", app.getInt("use_vpn"));
                values.put("blocked_wifi", app.getInt("blocked_wifi"));
                values.put("blocked_mobile", app.getInt("blocked_mobile"));
                // Matching on both package and user_id changes that app for that user only. An
                // element with no matching apps row updates nothing.
                appListManager.context.getContentResolver().update(AppsProviderContract.APPS_URI, values,
                        "package=? and user_id=?", new String[]{app.getString("package"), String.valueOf(app.getInt("user_id"))});
            }
            // Listeners are told once, after every row has been written.
            notifier.notifyAllAppsChanged();
            return true;
        } catch (Exception e) {
            // Rows updated before a bad element keep their new flags, yet false is returned.
            Log.e(TAG, LOG_PREFIX + "applyProfile: " + e);
            return false;
        }
    }

    /**
     * The profiles feature is withdrawn: no profile counts as applied any more. The saved profiles
     * stay for a later purchase.
     */
    public void resetProfiles(Context context, PreferenceStore prefs) {
        prefs.setCurrentProfileId(-1);
        // Widgets are refreshed after the id is cleared, so they show that no profile is applied.
        XWidgetProvider.updateWidgets(context);
    }

    /**
     * Withdrawing the feature only clears the applied profile; no profile row is deleted.
     */
    public void disableProfiles(Context context, PreferenceStore prefs) {
        resetProfiles(context, prefs);
    }

    public void dismissDialogs() {
        if (profilesDialog != null && profilesDialog.isShowing()) {
            profilesDialog.dismiss();
        }
        if (newProfileDialog != null && newProfileDialog.isShowing()) {
            newProfileDialog.dismiss();
        }
    }

    private static ArrayList<SummaryEntry> getProfiles(Context context) {
        ArrayList<SummaryEntry> profiles = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(AppsProviderContract.PROFILES_URI, null, null, null,
                "name COLLATE NOCASE ASC")) {
            // A null or empty cursor leaves the list empty. A query error is logged and returns
            // whatever profiles were read before it.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    profiles.add(new SummaryEntry(cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                            cursor.getString(cursor.getColumnIndexOrThrow("name")),
                            cursor.getString(cursor.getColumnIndexOrThrow("summary")),
                            cursor.getString(cursor.getColumnIndexOrThrow("config")),
                            cursor.getLong(cursor.getColumnIndexOrThrow("updated_time"))));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, LOG_PREFIX + "getProfiles: " + e);
        }
        return profiles;
    }

    private static String getConfig(AppListManager apps) {
        JSONArray config = new JSONArray();
        try {
            for (MediaItem app : apps.getApps()) {
                JSONObject row = new JSONObject();
                row.put("package", app.packageName);
                row.put("user_id", app.userId);
                // Each flag is stored as 0 or 1. For example, an app blocked on Wi-Fi only gives
                // use_vpn 0, blocked_wifi 1, blocked_mobile 0.
                row.put("use_vpn", app.netBlocked ? 1 : 0);
                row.put("blocked_wifi", app.wifiBlocked ? 1 : 0);
                row.put("blocked_mobile", app.mobileBlocked ? 1 : 0);
                config.put(row);
            }
        } catch (Exception e) {
            // An error stops the loop, but the rows added so far are still returned, at least
            // "[]".
            Log.e(TAG, LOG_PREFIX + "getConfig: " + e);
        }
        return config.toString();
    }
}
