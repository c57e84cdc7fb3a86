/*
 * Stops one work spec inside a single WorkDatabase transaction. A spec found RUNNING is put back
 * to ENQUEUED, and the processor is asked to stop the work whatever its state. The outcome is then
 * logged and the transaction committed.
 */
package unnamed;

import androidx.work.impl.WorkDatabase;

/**
 * The Runnable used to stop Work.
 */
public class StopWorkRunnable implements Runnable {
    public static final String TAG = Logger.tagWithPrefix("StopWorkRunnable");

    public WorkManagerImpl mWorkManagerImpl;
    public String mWorkSpecId;

    public StopWorkRunnable(WorkManagerImpl workManagerImpl, String workSpecId) {
        mWorkManagerImpl = workManagerImpl;
        mWorkSpecId = workSpecId;
    }

    @Override
    public void run() {
        WorkDatabase workDatabase = mWorkManagerImpl.getWorkDatabase();
        WorkSpecDao workSpecDao = workDatabase.workSpecDao();
        workDatabase.beginTransaction();
        try {
            WorkState workState = workSpecDao.getState(mWorkSpecId);
            // Specs in any other state keep it; only RUNNING is moved back to ENQUEUED.
            if (workState == WorkState.RUNNING) {
                workSpecDao.setState(WorkState.ENQUEUED, mWorkSpecId);
            }

            // Note: we should stopWork regardless
            boolean isStopped = mWorkManagerImpl.getProcessor().stopWork(mWorkSpecId);
            Logger.get().debug(
                    TAG,
                    String.format("StopWorkRunnable for %s; Processor.stopWork = %s",
                            mWorkSpecId,
                            isStopped));
            // Marked successful only after stopWork returns; if any earlier step throws,
            // endTransaction in the finally block ends the transaction without committing the
            // state change.
            workDatabase.setTransactionSuccessful();
        } finally {
            workDatabase.endTransaction();
        }
    }
}
