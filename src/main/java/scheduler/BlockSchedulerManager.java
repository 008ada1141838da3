package scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

import app.prefs.AppsProviderContract;
import schedule.ScheduleRange;
import scheduleui.ScheduleRangeDialog;

/**
 * Block scheduler: keeps the blocking time ranges in the scheduler table and arms, for each
 * enabled range, an alarm at its start that starts the VPN and one at its end that stops it.
 * The alarms reach SchedulerReceiver, which hands them to XVpnService and arms the next day's.
 */
public class BlockSchedulerManager {
    private static final String TAG = "appdev_netblocker";
    private static final String LOG_PREFIX = "BlockSchedulerManager: ";

    public final Context context;
    public final ScheduleRangeDialog rangeDialog;

    public BlockSchedulerManager(Context context) {
        this.context = context;
        this.rangeDialog = new ScheduleRangeDialog(this);
    }

    /**
     * The stored ranges, a fresh list on each call.
     */
    public ArrayList<ScheduleRange> getRanges() {
        ArrayList<ScheduleRange> ranges = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(AppsProviderContract.SCHEDULER_URI, null, null, null, "_id ASC")) {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ranges.add(new ScheduleRange(cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("start_time")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("end_time")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("enabled")) == 1));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, LOG_PREFIX + "getRanges: " + e);
        }
        return ranges;
    }

    /**
     * Replaces the stored ranges. The alarms of the old ranges are cancelled first, as their ids
     * are given out again.
     */
    public boolean saveRanges(ArrayList<ScheduleRange> ranges) {
        try {
            cancelAlarms();
            context.getContentResolver().delete(AppsProviderContract.SCHEDULER_URI, null, null);
            for (ScheduleRange range : ranges) {
                ContentValues values = new ContentValues();
                values.put("start_time", range.startMinute);
                values.put("end_time", range.endMinute);
                values.put("enabled", range.enabled ? 1 : 0);
                Uri uri = context.getContentResolver().insert(AppsProviderContract.SCHEDULER_URI, values);
                if (uri == null) {
                    return false;
                }
                range.id = Long.parseLong(uri.getLastPathSegment());
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, LOG_PREFIX + "saveRanges: " + e);
            return false;
        }
    }

    /**
     * Arms the next start (start true) or end alarm of a stored range. False when the range is
     * off, empty or not stored, or the alarm was refused.
     */
    public boolean setAlarm(ScheduleRange range, boolean start) {
        if (!range.enabled || range.id < 0 || range.startMinute == range.endMinute) {
            return false;
        }
        try {
            int minute = start ? range.startMinute : range.endMinute;
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, minute / 60);
            calendar.set(Calendar.MINUTE, minute % 60);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent operation = getAlarmIntent(range.id, start);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), operation);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), operation);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, LOG_PREFIX + "setAlarm: " + e);
            return false;
        }
    }

    /**
     * Arms both alarms of every stored range; true when at least one was armed.
     */
    public boolean setAlarms() {
        boolean armed = false;
        for (ScheduleRange range : getRanges()) {
            if (setAlarm(range, true)) {
                armed = true;
            }
            if (setAlarm(range, false)) {
                armed = true;
            }
        }
        return armed;
    }

    /**
     * Cancels the start and end alarms of every stored range.
     */
    public void cancelAlarms() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ScheduleRange range : getRanges()) {
            try {
                alarmManager.cancel(getAlarmIntent(range.id, true));
                alarmManager.cancel(getAlarmIntent(range.id, false));
            } catch (Exception e) {
                Log.e(TAG, LOG_PREFIX + "cancelAlarms: " + e);
            }
        }
    }

    public void cancelAll() {
        cancelAlarms();
    }

    /**
     * Range id n has request code 2n for its start and 2n + 1 for its end.
     */
    private PendingIntent getAlarmIntent(long rangeId, boolean start) {
        Intent intent = new Intent(context, SchedulerReceiver.class);
        intent.setAction(start ? SchedulerReceiver.ACTION_START : SchedulerReceiver.ACTION_STOP);
        intent.putExtra(SchedulerReceiver.EXTRA_RANGE_ID, rangeId);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, (int) (rangeId * 2 + (start ? 0 : 1)), intent, flags);
    }
}
