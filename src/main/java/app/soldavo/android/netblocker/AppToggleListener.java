/*
 * Handles a tap on one app row. In selection mode it flips the item's selected flag and checkbox,
 * moves the adapter's selected count by one, syncs the item into its folder and refreshes the
 * count text. It asks for a full list refresh only when the sync reports a change or the folder's
 * isAllSelected result flips. Outside selection mode the tap is passed on to the row layout.
 */
package app.soldavo.android.netblocker;

import android.view.View;

import app.gallery.MediaItem;
import app.gallery.SelectionEntry;

    public class AppToggleListener
        implements View.OnClickListener {

        public final MainActivity.AppListAdapter adapter;
        public final boolean selecting;
        public final MediaItem rule;
        public final MainActivity.AppListAdapter.AppItemHolder holder;
        public final SelectionEntry entry;

        public AppToggleListener(MainActivity.AppListAdapter adapter, boolean selecting, MediaItem rule,
                          MainActivity.AppListAdapter.AppItemHolder holder, SelectionEntry entry) {
            this.adapter = adapter;
            this.selecting = selecting;
            this.rule = rule;
            this.holder = holder;
            this.entry = entry;
        }

        @Override
        public void onClick(View view) {

            if (this.selecting) {
                this.rule.selected = !this.rule.selected;
                this.holder.checkBox.toggle();

                // Read before the count and sync change anything so it can be compared afterwards;
                // e.g. true before and false after unchecking one item forces a refresh.
                boolean isSelected = MainActivity.AppListAdapter.isAllSelected(adapter, entry.folder);
                if (this.rule.selected) {
                    MainActivity.AppListAdapter.incrementSelectedCount(adapter);
                } else {
                    adapter.selectedCount--;
                }

                boolean isUpdated = MainActivity.AppListAdapter.syncSelection(adapter, this.rule,
                        this.entry.folder);
                MainActivity.AppListAdapter.updateSelectedCountText(adapter);
                if (isUpdated
                        || (isSelected != MainActivity.AppListAdapter.isAllSelected(adapter, entry.folder))) {
                    adapter.mObservable.notifyChanged();
                }
            } else {
                this.holder.itemLayout.performClick();
            }
        }
    }
