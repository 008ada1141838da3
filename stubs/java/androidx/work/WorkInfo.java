// Stand-in for WorkManager's WorkInfo, with its State enum only. The ordinal of a State is what the
// work-spec table of androidx.work.impl.WorkDatabase stores.
package androidx.work;

public final class WorkInfo {

    private WorkInfo() {
    }

    public enum State {
        ENQUEUED,
        RUNNING,
        SUCCEEDED,
        FAILED,
        BLOCKED,
        CANCELLED
    }
}
