package scheduler;

import java.util.ArrayList;

import schedule.ScheduleRange;

/**
 * Save-time bridge between the range dialog and the scheduler.
 */
public class ScheduleDialogController {
    public final BlockSchedulerManager manager;

    public ScheduleDialogController(BlockSchedulerManager manager) {
        this.manager = manager;
    }

    /**
     * Stores the edited ranges in place of the old ones.
     */
    public boolean save(ArrayList<ScheduleRange> ranges) {
        return manager.saveRanges(ranges);
    }
}
