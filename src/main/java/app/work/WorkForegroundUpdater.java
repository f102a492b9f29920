/*
 * Moves a running work item into foreground execution without blocking the caller.
 * setForegroundAsync returns a SettableFuture at once and queues a task on the TaskExecutor. That
 * task checks the stored state of the work spec, updates the notification through the
 * ProgressNotifier, and starts a service with an intent built for that spec. The future completes
 * with null on success or after a cancellation, and with the thrown exception on any failure.
 */
package app.work;

import concurrent.ListenableFuture;
import executor.TaskExecutor;
import foreground.ProgressNotifier;
import work.ForegroundInfo;
import work.ForegroundUpdater;
import work.Logs;
import work.WorkState;
import app.db.WorkSpecDao;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.utils.futures.SettableFuture;

import java.util.UUID;

public class WorkForegroundUpdater implements ForegroundUpdater  {

    private static final String TAG = Logs.createTag("WMFgUpdater");

    final ProgressNotifier progressNotifier;
    /**
     * Obtained from the database in the constructor and read later on the executor thread.
     */
    final WorkSpecDao workSpecDao;
    private final TaskExecutor taskExecutor;

    public WorkForegroundUpdater(
            @NonNull WorkDatabase workDatabase,
            @NonNull ProgressNotifier progressNotifier,
            @NonNull TaskExecutor taskExecutor) {
        this.progressNotifier = progressNotifier;
        this.taskExecutor = taskExecutor;
        this.workSpecDao = workDatabase.B();
    }

    @NonNull
    @Override
    public ListenableFuture setForegroundAsync(
            @NonNull final Context context,
            @NonNull final UUID id,
            @NonNull final ForegroundInfo foregroundInfo) {

        final SettableFuture future = SettableFuture.create();
        Runnable command;
        TaskExecutor taskExecutor = this.taskExecutor;
        command = new Runnable() {
            @Override
            public void run() {
                try {
                    // If the caller cancelled before the task ran, no notification update or
                    // service start happens.
                    if (!future.isCancelled()) {
                        String workSpecId = id.toString();
                        WorkState state = workSpecDao.getState(workSpecId);
                        // A missing spec, or one already in a finished state, is rejected because
                        // the worker has already returned its result. The exception reaches the
                        // caller through the future, not as a direct throw.
                        if (state == null || state.isFinished()) {
                            throw new IllegalStateException(
                                    "Calls to setForegroundAsync() must complete before a "
                                            + "ListenableWorker signals completion of work by returning an "
                                            + "instance of Result.");
                        }
                        // The notification is updated before the service is started with the
                        // intent for the same spec id.
                        progressNotifier.updateNotification(workSpecId, foregroundInfo);
                        Intent intent = androidx.work.impl.foreground.a_2.b(
                                context,
                                workSpecId,
                                foregroundInfo);
                        context.startService(intent);
                    }
                    future.set(null);
                } catch (Throwable exception) {
                    // Because Throwable is caught, errors from the DAO, the notifier or
                    // startService all reach the future instead of being lost on the executor
                    // thread.
                    future.setException(exception);
                }
            }
        };
        taskExecutor.execute(command);

        return future;
    }
}
