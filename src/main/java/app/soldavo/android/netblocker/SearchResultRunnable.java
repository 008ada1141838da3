package app.soldavo.android.netblocker;

import android.view.View;

import java.util.ArrayList;

import app.gallery.SelectionEntry;

/**
 * Shows the rows of an empty search once the refresh indicator has stopped. It repeats the
 * undelayed path of onLoadFinished for loader 2.
 */
public class SearchResultRunnable implements Runnable {
    public final MainActivity activity;
    public final String query;
    public final ArrayList<SelectionEntry> items;

    public SearchResultRunnable(MainActivity activity, String query, ArrayList<SelectionEntry> items) {
        this.activity = activity;
        this.query = query;
        this.items = items;
    }

    @Override
    public void run() {
        MainActivity.AppListAdapter adapter = activity.appListAdapter;
        if (adapter != null) {
            MainActivity.AppListAdapter.updateList(adapter, query, items, false, false);
        }
        activity.appsListViewLayout.setVisibility(View.VISIBLE);
        activity.noItemsLayout.setVisibility(View.GONE);
    }
}
