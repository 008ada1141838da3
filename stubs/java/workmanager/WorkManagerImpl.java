// Stand-in for WorkManager's WorkManagerImpl: holds the work database and the processor that
// runs the work.
package workmanager;

import androidx.work.impl.WorkDatabase;

public class WorkManagerImpl {

    public final WorkDatabase workDatabase;
    public final Processor processor;

    public WorkManagerImpl(WorkDatabase workDatabase, Processor processor) {
        this.workDatabase = workDatabase;
        this.processor = processor;
    }
}
