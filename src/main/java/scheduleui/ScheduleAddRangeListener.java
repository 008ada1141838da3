package scheduleui;

import android.view.View;
import android.widget.ListView;

import schedule.ScheduleRange;

/**
 * "Add range" in the blocking time ranges dialog: adds a default range and scrolls to it. The
 * dialog stays open.
 */
public class ScheduleAddRangeListener implements View.OnClickListener {
    public final ScheduleRangeDialog rangeDialog;
    public final ListView listView;

    public ScheduleAddRangeListener(ScheduleRangeDialog rangeDialog, ListView listView) {
        this.rangeDialog = rangeDialog;
        this.listView = listView;
    }

    @Override
    public void onClick(View v) {
        if (rangeDialog.adapter == null) {
            return;
        }
        rangeDialog.adapter.add(new ScheduleRange());
        listView.setSelection(rangeDialog.adapter.getCount() - 1);
    }
}
