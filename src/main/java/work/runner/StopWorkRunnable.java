/*
 * Runs the state check, the state change and the stop request inside one WorkDatabase transaction.
 * Only a spec found in RUNNING is moved to ENQUEUED, while the processor's stopWork is called in
 * every case and its answer is logged.
 */
package work.runner;

import androidx.work.WorkInfo;
import androidx.work.impl.WorkDatabase;

import androidx.work.Logger;
import androidx.work.impl.model.WorkSpecDao;
import androidx.work.impl.model.WorkSpecDaoImpl;
import androidx.work.impl.WorkManagerImpl;

/**
 * Puts a running work spec back into the enqueued state and asks the processor to stop it.
 */
public class StopWorkRunnable implements Runnable {

    public static final String TAG = Logger.createTag("StopWorkRunnable");

    public WorkManagerImpl mWorkManagerImpl;
    public String mWorkSpecId;

    public StopWorkRunnable(WorkManagerImpl impl, String workSpecId) {
        mWorkManagerImpl = impl;
        mWorkSpecId = workSpecId;
    }

    @Override
    public void run() {
        WorkDatabase workDatabase = mWorkManagerImpl.workDatabase;
        WorkSpecDao workSpecDao = workDatabase.workSpecDao();
        workDatabase.beginTransaction();
        try {
            // The cast requires the DAO to be WorkSpecDaoImpl; a ClassCastException skips
            // setTransactionSuccessful.
            WorkSpecDaoImpl workSpecDaoImpl = (WorkSpecDaoImpl) workSpecDao;
            if (workSpecDaoImpl.getState(mWorkSpecId) == WorkInfo.State.RUNNING) {
                workSpecDaoImpl.setState(WorkInfo.State.ENQUEUED, mWorkSpecId);
            }
            boolean isStopped = mWorkManagerImpl.processor.stopWork(mWorkSpecId);
            Logger.get().log(TAG, String.format("StopWorkRunnable for %s; Processor.stopWork = %s",
                            mWorkSpecId, isStopped));
            workDatabase.setTransactionSuccessful();
        } finally {
            // Without setTransactionSuccessful, endTransaction rolls back, so a failure anywhere
            // above undoes the state change.
            workDatabase.endTransaction();
        }
    }
}
