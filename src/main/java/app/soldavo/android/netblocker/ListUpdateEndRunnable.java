package app.soldavo.android.netblocker;

import java.util.ArrayList;

import app.gallery.SelectionEntry;

/**
 * The screen is full, so the rows not yet added go in at once. The update then ends as
 * ListUpdateDoneRunnable ends it.
 */
public class ListUpdateEndRunnable implements Runnable {
    public final MainActivity.AppListAdapter adapter;
    public final boolean keepPosition;
    public final boolean notifyAllItems;
    public final ArrayList<SelectionEntry> list;

    public ListUpdateEndRunnable(MainActivity.AppListAdapter adapter, boolean keepPosition, boolean notifyAllItems, ArrayList<SelectionEntry> list) {
        this.adapter = adapter;
        this.keepPosition = keepPosition;
        this.notifyAllItems = notifyAllItems;
        this.list = list;
    }

    @Override
    public void run() {
        ArrayList<SelectionEntry> items = adapter.items;
        if (adapter.cleared || items == null) {
            return;
        }
        // Every step added one row of list, so the rows added so far are its first items.size().
        if (items.size() < list.size()) {
            items.addAll(list.subList(items.size(), list.size()));
        }
        adapter.mObservable.notifyChanged();
        new ListUpdateDoneRunnable(adapter, keepPosition, notifyAllItems).run();
    }
}
