/*
 * One step of a step-by-step list fill: it appends one row of the prepared list to the adapter's
 * live items, then passes the next index back to updateListStep, which decides what runs next.
 */
package app.soldavo.android.netblocker;

import java.util.ArrayList;

import app.gallery.SelectionEntry;

/**
 * Adds the row at index, then runs the next step of updateListStep.
 */
public class ListUpdateStepRunnable implements Runnable {
    public final MainActivity.AppListAdapter adapter;
    public final ArrayList<SelectionEntry> list;
    public final int index;
    public final String query;
    public final boolean keepPosition;
    public final boolean notifyAllItems;

    public ListUpdateStepRunnable(MainActivity.AppListAdapter adapter, ArrayList<SelectionEntry> list, int index, String query, boolean keepPosition, boolean notifyAllItems) {
        this.adapter = adapter;
        this.list = list;
        this.index = index;
        this.query = query;
        this.keepPosition = keepPosition;
        this.notifyAllItems = notifyAllItems;
    }

    @Override
    public void run() {
        ArrayList<SelectionEntry> items = adapter.items;
        // A cleared adapter or null items ends the chain here, so no later step is scheduled.
        if (adapter.cleared || items == null) {
            return;
        }
        items.add(list.get(index));
        // Only the new last position is announced; later steps rely on rows arriving in list
        // order.
        adapter.notifyItemInserted(items.size() - 1);
        MainActivity.AppListAdapter.updateListStep(adapter, query, index + 1, list, keepPosition, notifyAllItems);
    }
}
