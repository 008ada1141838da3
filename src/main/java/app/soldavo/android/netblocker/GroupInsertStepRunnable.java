package app.soldavo.android.netblocker;

import java.util.ArrayList;

import app.gallery.AlbumFolder;
import app.gallery.MediaItem;
import app.gallery.SelectionEntry;

/**
 * The insertion point is below the rows in view, so the remaining apps of the group are inserted
 * in one go. insertGroupItems is then called past the last app, which places the ad row and
 * re-enables the UI.
 */
public class GroupInsertStepRunnable implements Runnable {
    public final MainActivity.AppListAdapter adapter;
    public final int insertIndex;
    public final int appIndex;
    public final ArrayList<MediaItem> apps;
    public final AlbumFolder group;
    public final int groupPosition;

    public GroupInsertStepRunnable(MainActivity.AppListAdapter adapter, int insertIndex, int appIndex, ArrayList<MediaItem> apps, AlbumFolder group, int groupPosition) {
        this.adapter = adapter;
        this.insertIndex = insertIndex;
        this.appIndex = appIndex;
        this.apps = apps;
        this.group = group;
        this.groupPosition = groupPosition;
    }

    @Override
    public void run() {
        ArrayList<SelectionEntry> list = adapter.items;
        if (list != null) {
            int index = insertIndex;
            for (int i = appIndex; i < apps.size(); i++) {
                list.add(index++, new SelectionEntry(apps.get(i), group));
            }
            adapter.mObservable.notifyChanged();
            adapter.insertGroupItems(groupPosition, index, apps.size(), apps, group);
        }
    }
}
