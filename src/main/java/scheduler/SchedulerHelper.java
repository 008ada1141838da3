package scheduler;

import app.prefs.PreferenceStore;

/**
 * Arms the block scheduler alarms again for the receiver: after a wall-clock change and at boot,
 * when alarms are lost.
 */
public class SchedulerHelper {

    /**
     * The scheduler is on and may run: purchased, or in a running free trial.
     */
    public static boolean isSchedulerOn(PreferenceStore prefs) {
        return prefs.isBlockScheduler() && (prefs.isPurchasedBlockScheduler() || !prefs.isFreeTrialExpired());
    }

    /**
     * The wall clock changed: every alarm is armed again for its next time.
     */
    public static void updateAlarms(PreferenceStore prefs) {
        restoreAlarms(prefs);
    }

    public static void restoreAlarms(PreferenceStore prefs) {
        if (isSchedulerOn(prefs)) {
            BlockSchedulerManager manager = new BlockSchedulerManager(prefs.getContext());
            manager.cancelAlarms();
            manager.setAlarms();
        }
    }
}
