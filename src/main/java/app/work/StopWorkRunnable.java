/*
 * Stops one piece of scheduled work through the work manager's Processor, using either the
 * foreground stop or the regular stop as chosen by a constructor flag. run makes its checks and
 * stop calls after database.c(). database.r() is reached only when that body completes without
 * throwing, while database.g() in the finally block runs on every exit.
 */
package app.work;

import work.Logs;
import work.WorkState;
import workimpl.Processor;
import workimpl.WorkManagerImpl;
import app.db.WorkSpecDao;

import androidx.annotation.NonNull;
import androidx.work.impl.WorkDatabase;

/**
 * A {@link Runnable} that stops the work of a work spec, optionally as foreground work.
 */

public class StopWorkRunnable implements Runnable {
    private static final String TAG = Logs.createTag("StopWorkRunnable");

    private final WorkManagerImpl workManager;
    private final String workSpecId;
    private final boolean withForeground;

    public StopWorkRunnable(
            @NonNull  WorkManagerImpl workManager, @NonNull String workSpecId, boolean withForeground) {

        this.workManager = workManager;
        this.workSpecId = workSpecId;
        this.withForeground = withForeground;
    }

    @Override
    public void run() {
        WorkDatabase database = workManager.getWorkDatabase();
        Processor processor = workManager.getProcessor();
        WorkSpecDao workSpecDao = database.B();

        database.c();
        try {
            // Read before branching but used only by the regular path.
            boolean isEnqueued = processor.isEnqueued(workSpecId);
            boolean status;

            if (withForeground) {
                status = workManager.getProcessor().stopForegroundWork(workSpecId);
            } else {
                // Work marked as running but not enqueued in the processor goes back to enqueued.
                if (!isEnqueued
                        && workSpecDao.getState(workSpecId) == WorkState.RUNNING) {
                    // A spec stored as RUNNING that the processor does not have enqueued is set
                    // back to ENQUEUED before stopWork is called.
                    workSpecDao.setState(WorkState.ENQUEUED, workSpecId);
                }

                status = workManager.getProcessor().stopWork(workSpecId);
            }

            // status is the boolean returned by whichever stop call was made.
            Logs.get()
                    .debug(TAG, String.format("StopWorkRunnable for %s; Processor.stopWork = %s",
                            workSpecId, status));

            database.r();
        } finally {
            database.g();
        }
    }
}
