/*
 * Holds the blocking time ranges dialog, the adapter behind its rows and the BlockSchedulerManager
 * it reads stored ranges from. Row edits change the ScheduleRange objects held by the adapter in
 * place, so nothing reaches the scheduler table until the save listener reads adapter.getRanges()
 * and passes that list on to be stored. The add and save listeners do nothing while adapter is
 * null.
 */
package scheduleui;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Locale;

import app.soldavo.android.netblocker.R;
import schedule.ScheduleEntry;
import schedule.ScheduleRange;
import scheduler.BlockSchedulerManager;

/**
 * The blocking time ranges dialog (built by SettingsActivity), its row adapter and its data.
 */
public class ScheduleRangeDialog {
    /**
     * Closed by the save listener once the ranges are stored.
     */
    public AlertDialog dialog;
    public RangeAdapter adapter;
    public final BlockSchedulerManager rangeStore;

    public ScheduleRangeDialog(BlockSchedulerManager rangeStore) {
        this.rangeStore = rangeStore;
    }

    /**
     * The stored schedules to arm: one schedule holding every stored range.
     */
    public ArrayList<ScheduleEntry> getSchedules() {
        ArrayList<ScheduleEntry> schedules = new ArrayList<>();
        // An empty table still gives one schedule, holding an empty range list, so the returned
        // list is never empty.
        schedules.add(new ScheduleEntry(rangeStore.getRanges()));
        return schedules;
    }

    /**
     * Rows of block_scheduler_range_item: on/off, start and end time (each opens a time picker)
     * and remove. onChanged, when given, runs after each edit.
     */
    public static class RangeAdapter extends ArrayAdapter<ScheduleRange> {
        public final int resource;
        public final Runnable onChanged;

        public RangeAdapter(Context context, int resource, ArrayList<ScheduleRange> ranges, Runnable onChanged) {
            super(context, resource, ranges);
            this.resource = resource;
            this.onChanged = onChanged;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row may have shown another range, so every value and listener below is
            // set again for this position.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(resource, parent, false);
            final ScheduleRange range = getItem(position);
            CheckBox enabledCheckBox = (CheckBox) view.findViewById(R.id.range_enabled_cb);
            // Clearing the old listener first keeps setChecked from running the previous range's
            // listener, which would overwrite that range's enabled flag and call changed().
            enabledCheckBox.setOnCheckedChangeListener(null);
            enabledCheckBox.setChecked(range.enabled);
            enabledCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Changes the adapter's own object, the same one getRanges() later returns for
                    // saving.
                    range.enabled = isChecked;
                    changed();
                }
            });
            Button startButton = (Button) view.findViewById(R.id.range_start_btn);
            startButton.setText(formatMinute(range.startMinute));
            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickTime(range, true);
                }
            });
            Button endButton = (Button) view.findViewById(R.id.range_end_btn);
            endButton.setText(formatMinute(range.endMinute));
            endButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickTime(range, false);
                }
            });
            view.findViewById(R.id.range_remove_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ArrayAdapter.remove refreshes the list itself, so only the change callback
                    // is needed here.
                    remove(range);
                    changed();
                }
            });
            return view;
        }

        public final void pickTime(final ScheduleRange range, final boolean start) {
            // The picker opens at the current value, for example 1320 minutes opens it at 22:00.
            int minute = start ? range.startMinute : range.endMinute;
            new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
                    if (start) {
                        // The picker gives 0..23 hours and 0..59 minutes, so the result stays in
                        // 0..1439; 7:30 becomes 450.
                        range.startMinute = hourOfDay * 60 + minuteOfHour;
                    } else {
                        range.endMinute = hourOfDay * 60 + minuteOfHour;
                    }
                    // Redraws the rows so the button shows the new time.
                    notifyDataSetChanged();
                    changed();
                }
            }, minute / 60, minute % 60, DateFormat.is24HourFormat(getContext())).show();
        }

        /**
         * The ranges as edited in the rows.
         */
        public final ArrayList<ScheduleRange> getRanges() {
            // Copies the references, not the ranges, so the caller gets the edited objects
            // themselves.
            ArrayList<ScheduleRange> ranges = new ArrayList<>();
            for (int i = 0; i < getCount(); i++) {
                ranges.add(getItem(i));
            }
            return ranges;
        }

        private void changed() {
            if (onChanged != null) {
                onChanged.run();
            }
        }

        private static String formatMinute(int minute) {
            // Always 24-hour text regardless of the picker's mode, for example 450 gives "07:30".
            return String.format(Locale.getDefault(), "%02d:%02d", minute / 60, minute % 60);
        }
    }
}
