package schedule;

/**
 * One blocking time range of the block scheduler: blocking is on from start to end, both in
 * minutes of the day. An end before the start runs past midnight.
 */
public class ScheduleRange {
    public long id = -1;
    public int startMinute = 22 * 60;
    public int endMinute = 7 * 60;
    public boolean enabled = true;

    public ScheduleRange() {
    }

    public ScheduleRange(long id, int startMinute, int endMinute, boolean enabled) {
        this.id = id;
        this.startMinute = startMinute;
        this.endMinute = endMinute;
        this.enabled = enabled;
    }
}
