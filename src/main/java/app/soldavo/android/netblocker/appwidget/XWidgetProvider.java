/*
 * Fills every placed instance of the profiles widget with one shared RemoteViews. The text is the
 * current profile's name when the feature is usable, otherwise the fixed widget label, and a tap
 * opens MainActivity. updateWidgets does all the work and is static, so it runs without a provider
 * instance; onUpdate also calls it. getProfileName reads the name from the provider's profiles
 * table.
 */
package app.soldavo.android.netblocker.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.widget.RemoteViews;

import app.prefs.AppsProviderContract;
import app.prefs.PreferenceStore;
import app.soldavo.android.netblocker.MainActivity;
import app.soldavo.android.netblocker.R;

/**
 * Home-screen widget that shows the current profile while the profiles-widget feature is on
 * (purchased, or switched on during the free trial). A tap opens the app.
 */
public class XWidgetProvider extends AppWidgetProvider {

    public static void updateWidgets(Context context) {
        try {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            if (manager == null) {
                return;
            }
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, XWidgetProvider.class));
            // With no widget placed, nothing is built.
            if (ids == null || ids.length == 0) {
                return;
            }
            PreferenceStore prefs = new PreferenceStore(context);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_profiles);
            String text = context.getString(R.string.profiles_widget);
            // The feature is usable when it is switched on and either purchased or the free trial
            // has not expired. A null name, from an id with no row, keeps the default label.
            if (prefs.isProfilesWidget() && (prefs.isPurchasedProfilesWidget() || !prefs.isFreeTrialExpired())) {
                String name = getProfileName(context, prefs.getCurrentProfileId());
                if (name != null) {
                    text = name;
                }
            }
            views.setTextViewText(R.id.tv_widget_profile, text);
            Intent intent = new Intent(context, MainActivity.class);
            views.setOnClickPendingIntent(R.id.widget_root,
                    PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            // One call pushes the same views to all ids.
            manager.updateAppWidget(ids, views);
        } catch (Exception ex) {
            // Any failure is logged, and the widgets keep their previous content.
            Log.e("appdev_netblocker", "XWidgetProvider: updateWidgets: " + ex);
        }
    }

    public static String getProfileName(Context context, long profileId) {
        // A negative id returns null without a query.
        if (profileId < 0) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(AppsProviderContract.PROFILES_URI, new String[]{"name"},
                    "_id=?", new String[]{Long.toString(profileId)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Returns the first matching row's name. The finally block still closes the cursor
                // on this path.
                return cursor.getString(0);
            }
        } catch (Exception ex) {
            Log.e("appdev_netblocker", "XWidgetProvider: getProfileName: " + ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached on no row, a null cursor or an exception.
        return null;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Ignores appWidgetIds and rebuilds every instance.
        updateWidgets(context);
    }
}
