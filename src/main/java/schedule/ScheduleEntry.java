package schedule;

import java.util.ArrayList;

/**
 * A schedule: the ranges that are armed together, every day.
 */
public class ScheduleEntry {
    public ArrayList<ScheduleRange> ranges;

    public ScheduleEntry(ArrayList<ScheduleRange> ranges) {
        this.ranges = ranges;
    }
}
