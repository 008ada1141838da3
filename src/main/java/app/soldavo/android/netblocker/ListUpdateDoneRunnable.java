package app.soldavo.android.netblocker;

/**
 * Ends a step-by-step update: the scroll bar turned off at index 0 comes back, and the ad row is
 * placed anew in the rebuilt list.
 */
public class ListUpdateDoneRunnable implements Runnable {
    public final MainActivity.AppListAdapter adapter;
    public final boolean keepPosition;
    public final boolean notifyAllItems;

    public ListUpdateDoneRunnable(MainActivity.AppListAdapter adapter, boolean keepPosition, boolean notifyAllItems) {
        this.adapter = adapter;
        this.keepPosition = keepPosition;
        this.notifyAllItems = notifyAllItems;
    }

    @Override
    public void run() {
        if (adapter.cleared || adapter.items == null) {
            return;
        }
        adapter.activity.appsListView.setVerticalScrollBarEnabled(true);
        adapter.addAdItem(true, true);
        if (notifyAllItems) {
            adapter.mObservable.notifyChanged();
        }
    }
}
