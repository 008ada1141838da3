package scheduleui;

import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

import app.soldavo.android.netblocker.R;
import app.soldavo.android.netblocker.setting.SettingsActivity;
import schedule.ScheduleRange;
import scheduler.ScheduleDialogController;

/**
 * "Save" in the blocking time ranges dialog: an enabled range whose start equals its end keeps
 * the dialog open; otherwise the ranges are stored and, while the scheduler is on, the alarms are
 * armed again from them. If none can be armed any more the scheduler goes off, as the settings
 * screen stores it on only with armed alarms.
 */
public class ScheduleSaveListener implements View.OnClickListener {
    public final ScheduleRangeDialog rangeDialog;
    public final SettingsActivity activity;
    public final ScheduleDialogController controller;

    public ScheduleSaveListener(ScheduleRangeDialog rangeDialog, SettingsActivity activity, ScheduleDialogController controller) {
        this.rangeDialog = rangeDialog;
        this.activity = activity;
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        if (rangeDialog.adapter == null) {
            return;
        }
        ArrayList<ScheduleRange> ranges = rangeDialog.adapter.getRanges();
        for (ScheduleRange range : ranges) {
            if (range.enabled && range.startMinute == range.endMinute) {
                Toast.makeText(activity, R.string.invalid_range, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (!controller.save(ranges)) {
            return;
        }
        if (activity.settingsStore.isBlockScheduler()) {
            if (!SettingsActivity.updateBlockScheduler(activity, true)) {
                SettingsActivity.updateBlockScheduler(activity, false);
                activity.settingsStore.setBlockScheduler(false);
                activity.blockSchedulerSwitch.setChecked(false);
            }
        }
        rangeDialog.dialog.dismiss();
    }
}
