/*
 * Checks the block scheduler end to end: the range dialog edits rows, saving writes them to the
 * scheduler table, and the scheduler switch arms one alarm per range boundary. Fired alarms reach
 * a receiver that sends start or stop actions to XVpnService, or, once the trial has ended, turns
 * the scheduler off and cancels its alarms. Boot and clock-change broadcasts re-arm alarms only
 * while the feature is purchased or in a trial. The static helpers here and in
 * SettingsActivityTest share one state: the application's preferences and content provider.
 */
package app.soldavo.android.netblocker;

import static app.soldavo.android.netblocker.SettingsActivityTest.click;
import static app.soldavo.android.netblocker.SettingsActivityTest.idle;
import static app.soldavo.android.netblocker.SettingsActivityTest.latestDialog;
import static app.soldavo.android.netblocker.SettingsActivityTest.launch;
import static app.soldavo.android.netblocker.SettingsActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;

import app.prefs.AppsProviderContract;
import app.prefs.PreferenceStore;
import app.soldavo.android.netblocker.setting.SettingsActivity;
import app.soldavo.android.netblocker.vpn.XVpnService;
import scheduleui.ScheduleRangeDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** Block scheduler: the range dialog, the table, the alarms and their receiver. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    /** Sets a range's start or end time through the row's button and its time picker. */
    static void pickTime(SettingsActivity a, int row, boolean start, int hour, int minute) {
        // The row view comes from adapter.getView instead of from the screen, so no layout pass is
        // needed. Its button opens a time picker, which latestDialog must then return; the cast
        // fails if any other dialog is newer.
        ScheduleRangeDialog.RangeAdapter adapter = a.blockSchedulerManager.rangeDialog.adapter;
        adapter.getView(row, null, a.blockSchedulerManager.rangeDialog.dialog.getListView())
                .findViewById(start ? R.id.range_start_btn : R.id.range_end_btn).performClick();
        // Idling lets the button's click open the picker before it is looked up.
        idle();
        TimePickerDialog picker = (TimePickerDialog) latestDialog();
        picker.updateTime(hour, minute);
        // The positive button stores the picked time into the row; the second idle lets that
        // update finish.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Reads every scheduler row in _id order as "start-end" in minutes of the day; for example,
     * 22:00 to 07:00 reads as "1320-420". An empty table gives an empty list.
     */
    static List<String> storedRanges() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(AppsProviderContract.SCHEDULER_URI,
                null, null, null, "_id ASC")) {
            while (c.moveToNext()) {
                rows.add(c.getInt(c.getColumnIndexOrThrow("start_time")) + "-" + c.getInt(c.getColumnIndexOrThrow("end_time")));
            }
        }
        return rows;
    }

    /**
     * Converts an alarm time to the minute of the day in the default time zone; for example, 13:30
     * gives 13*60+30 = 810.
     */
    static int minuteOfDay(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    }

    @Test
    public void rangesArmAlarmsThatStartAndStopTheVpn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore p = prefs();
        p.setPurchasedBlockScheduler(true);
        // The second test shows that arming is refused until the VPN status holds this value.
        p.setVpnStatus(2);
        SettingsActivity a = launch().get();
        click(a, R.id.block_scheduler_layout);
        ScheduleRangeDialog rangeDialog = a.blockSchedulerManager.rangeDialog;
        // The neutral button adds a row. The count of 2 shows the dialog already held one row,
        // which is saved as 1320-420.
        rangeDialog.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(2, rangeDialog.adapter.getCount());
        pickTime(a, 1, true, 12, 0);
        pickTime(a, 1, false, 13, 30);
        rangeDialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(rangeDialog.dialog.isShowing());
        // The preset 22:00-07:00 row is saved as well as the new 12:00-13:30 row (720-810), in the
        // order the rows were added.
        assertEquals("[1320-420, 720-810]", storedRanges().toString());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Saving ranges arms nothing; only turning the switch on does.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        click(a, R.id.block_scheduler_switch_layout);
        assertTrue(p.isBlockScheduler());
        assertTrue(a.blockSchedulerSwitch.isChecked());
        Set<Integer> times = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            times.add(minuteOfDay(alarm.getTriggerAtMs()));
            assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        }
        // Each range gives one start alarm and one end alarm at its minutes, so two ranges give
        // four alarms, each set in the future.
        assertEquals(new HashSet<>(List.of(1320, 420, 720, 810)), times);

        // fire a start and an end alarm: the receiver hands them to XVpnService
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            int minute = minuteOfDay(alarm.getTriggerAtMs());
            // Only the 12:00 start and 13:30 end are fired; the overnight range is skipped.
            if (minute != 720 && minute != 810) {
                continue;
            }
            alarm.operation.send();
            idle();
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(XVpnService.class.getName(), started.getComponent().getClassName());
            assertEquals(minute == 720 ? "action_start_vpn" : "action_stop_vpn", started.getAction());
        }
        // Firing two alarms still leaves four scheduled, so each range stays armed after its alarm
        // runs.
        assertEquals(4, alarms.getScheduledAlarms().size());

        // turning the scheduler off cancels every alarm
        click(a, R.id.block_scheduler_switch_layout);
        assertFalse(p.isBlockScheduler());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void rangeRulesAndTrialEndAtAlarm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore p = prefs();
        // A one-hour trial unlocks the feature without a purchase, but the VPN status has not been
        // set yet.
        SettingsActivityTest.startTrial(p, 3_600_000L);
        SettingsActivity a = launch().get();
        // never started VPN: the scheduler cannot be armed
        click(a, R.id.block_scheduler_switch_layout);
        // The switch opens the buy-or-try dialog; the neutral button picks the free trial.
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(p.isBlockScheduler());
        assertEquals(a.getString(R.string.set_alarm_error_1), ShadowToast.getTextOfLatestToast());

        // a range whose start equals its end is rejected and the dialog stays open
        click(a, R.id.block_scheduler_layout);
        ScheduleRangeDialog rangeDialog = a.blockSchedulerManager.rangeDialog;
        // Only the end of the preset row is changed; 22:00 equals its 22:00 start.
        pickTime(a, 0, false, 22, 0);
        rangeDialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(a.getString(R.string.invalid_range), ShadowToast.getTextOfLatestToast());
        assertTrue(rangeDialog.dialog.isShowing());
        assertTrue(storedRanges().isEmpty());
        pickTime(a, 0, false, 6, 0);
        rangeDialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // An end of 06:00 is stored as 360.
        assertEquals("[1320-360]", storedRanges().toString());

        // on during the trial; an alarm after the trial ends switches it off instead of the VPN
        p.setVpnStatus(2);
        click(a, R.id.block_scheduler_switch_layout);
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(p.isBlockScheduler());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // One range gives exactly two alarms.
        assertEquals(2, alarms.getScheduledAlarms().size());
        // Only the wall-clock expiry is moved into the past; that is enough for the alarm handler
        // to treat the trial as over.
        p.setFreeTrialExpiredTime(System.currentTimeMillis() - 1);
        alarms.getNextScheduledAlarm().operation.send();
        idle();
        assertFalse(p.isBlockScheduler());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // No start or stop intent is sent to XVpnService.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void bootAndClockChangeRestoreAlarmsOnlyWhileAllowed() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore p = prefs();
        // A 10:00 to 11:40 range is written straight to the provider and the flag set in
        // preferences, without using the screen.
        ContentValues v = new ContentValues();
        v.put("start_time", 600);
        v.put("end_time", 700);
        app.getContentResolver().insert(AppsProviderContract.SCHEDULER_URI, v);
        p.setBlockScheduler(true);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // neither purchased nor in a trial: nothing is armed
        app.sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        p.setPurchasedBlockScheduler(true);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED).setPackage(app.getPackageName()));
        idle();
        // After the purchase, the time-change broadcast arms the range's two alarms.
        assertEquals(2, alarms.getScheduledAlarms().size());
        app.sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle();
        // A second restore keeps the count at two, so re-arming replaces the alarms instead of
        // adding to them.
        assertEquals(2, alarms.getScheduledAlarms().size());
    }
}
