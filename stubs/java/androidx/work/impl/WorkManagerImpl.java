// Stand-in for WorkManager's WorkManagerImpl: holds the work database and the processor that
// runs the work.
package androidx.work.impl;

public class WorkManagerImpl {

    public final WorkDatabase workDatabase;
    public final Processor processor;

    public WorkManagerImpl(WorkDatabase workDatabase, Processor processor) {
        this.workDatabase = workDatabase;
        this.processor = processor;
    }
}
