package app.soldavo.android.netblocker;

import java.util.ArrayList;

import app.gallery.SelectionEntry;

/**
 * Fills the list of a first load step by step, starting at index 0, and ends the update so the UI
 * is enabled again.
 */
public class UpdateListRecursiveRunnable implements Runnable {
    public final MainActivity activity;
    public final ArrayList<SelectionEntry> list;
    public final boolean isSilentUpdate;
    public final boolean isShowProgressDialog;

    public UpdateListRecursiveRunnable(MainActivity activity, ArrayList<SelectionEntry> list, boolean isSilentUpdate, boolean isShowProgressDialog) {
        this.activity = activity;
        this.list = list;
        this.isSilentUpdate = isSilentUpdate;
        this.isShowProgressDialog = isShowProgressDialog;
    }

    @Override
    public void run() {
        MainActivity.AppListAdapter adapter = activity.appListAdapter;
        if (adapter != null) {
            // A silent update keeps the scroll position.
            MainActivity.AppListAdapter.updateListStep(adapter, null, 0, list, isSilentUpdate, false);
        }
        activity.onPostUpdate(isShowProgressDialog);
    }
}
