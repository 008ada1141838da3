package app.soldavo.android.netblocker;

/**
 * Runs after the rows of updateList are laid out and places the ad row anew, since the replaced
 * list holds none.
 */
public class ListLoadedRunnable implements Runnable {
    public final MainActivity.AppListAdapter adapter;

    public ListLoadedRunnable(MainActivity.AppListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void run() {
        if (adapter.cleared || adapter.items == null) {
            return;
        }
        adapter.addAdItem(true, true);
    }
}
