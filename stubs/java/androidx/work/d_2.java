// Stand-in for WorkManager's WorkInfo.State (recovered short name androidx.work.d_2). The ordinal
// is what the work-spec table of androidx.work.impl.WorkDatabase stores.
package androidx.work;

public enum d_2 {
    ENQUEUED,
    RUNNING,
    SUCCEEDED,
    FAILED,
    BLOCKED,
    CANCELLED
}
