package app.soldavo.android.netblocker;

import java.util.ArrayList;

import app.gallery.SelectionEntry;

/**
 * Replaces the list in one go and ends the update so the UI is enabled again.
 */
public class UpdateListRunnable implements Runnable {
    public final MainActivity activity;
    public final ArrayList<SelectionEntry> list;
    public final boolean isSilentUpdate;
    public final boolean needToNotifyAll;
    public final boolean isShowProgressDialog;

    public UpdateListRunnable(MainActivity activity, ArrayList<SelectionEntry> list, boolean isSilentUpdate, boolean needToNotifyAll, boolean isShowProgressDialog) {
        this.activity = activity;
        this.list = list;
        this.isSilentUpdate = isSilentUpdate;
        this.needToNotifyAll = needToNotifyAll;
        this.isShowProgressDialog = isShowProgressDialog;
    }

    @Override
    public void run() {
        MainActivity.AppListAdapter adapter = activity.appListAdapter;
        if (adapter != null) {
            // A silent update keeps the scroll position.
            MainActivity.AppListAdapter.updateList(adapter, null, list, isSilentUpdate, needToNotifyAll);
        }
        activity.onPostUpdate(isShowProgressDialog);
    }
}
