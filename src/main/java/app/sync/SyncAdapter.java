/*
 * Runs the app's sync when the framework calls onPerformSync. It checks that the app is
 * initialized and that the request is manual or allowed by policy, then runs a SyncEngine on that
 * thread with this adapter as its listener. Status, offline flag and last sync time are written to
 * SyncSettings and announced through BroadcastSender; onError turns each engine failure into a
 * status and message, while success is recorded after the engine returns. While a pass runs, a
 * timer keeps re-arming the wake-up alarm, which is cancelled once the pass ends. onSyncCanceled
 * and cancelSync stop the engine from outside the pass, and cancelSync also queues one more pass.
 */
package app.sync;

import app.about.BroadcastSender;
import app.core.AppManager;
import app.core.BackupStatus;
import app.auth.AuthIOException;
import app.auth.AuthRecoverableException;
import app.auth.AuthRequest;
import app.drive.sync.GoogleDriveUtils;
import app.drive.sync.SyncEngine;
import app.util.Logger2;
import app.util.NetworkUtils;
import app.util.ThreadUtils;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import net.dalbetro.android.mynotes.R;

/**
 * Application sync adapter.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter implements SyncEngine.SyncListener {

    /**
     * Engine of the current pass; it is replaced on every pass and read by both cancel methods.
     */
    private SyncEngine engine;
    /**
     * Result object of the current framework call, kept so that onError can raise its stats
     * counters.
     */
    private SyncResult syncResult;
    private Timer timer;

    /**
     * Last progress value broadcast; it is reset to -1 at the start of each pass, so the first
     * report is always sent unless it is itself -1.
     */
    private int lastErrorCode;
    /**
     * Set by cancelSync; performSync reads it after the engine finishes and, if it is set, clears
     * it and runs another pass.
     */
    private boolean resyncPending = false;
    /**
     * Volatile because onSyncCanceled sets it while the sync thread reads it inside performSync.
     */
    private volatile boolean cancelled = false;

    /**
     * Creates a new instance of SyncAdapter.
     *
     * @param context The context.
     */
    public SyncAdapter(Context context) {
        // The true argument lets the framework auto-initialize syncing for the account.
        super(context, true);
    }

    /**
     * Alarm changes hold this adapter's lock, the same lock the timer task takes, so a cancel and
     * a reschedule never interleave.
     */
    private void cancelAlarmSafely() {
        synchronized (this) {
            SyncScheduler.cancelAlarm(getContext());
        }
    }

    /**
     * Runs one pass and, while resyncPending is set, further passes by recursion; each pass first
     * resets the progress code and clears the offline flag.
     */
    private void performSync(SyncResult syncResult) {
        // Drop old error code
        lastErrorCode = -1;

        // Set status to in-progress
        SyncSettings.setOffline(false);
        // The last sync time is stamped even if the pass is then cancelled, so requestAutoSync
        // counts its interval from this attempt.
        SyncSettings.setLastSyncTime(System.currentTimeMillis());
        // A cancel that arrives before this point leaves the in-progress status and the syncing
        // flag unset.
        if (cancelled) return;
        SyncSettings.setStatus(BackupStatus.InProgress, "");
        SyncSettings.setSyncing(true);

        // Stored before the engine starts because onError writes into its stats while the engine
        // runs.
        this.syncResult = syncResult;

        // Sync using the engine.
        if (!cancelled) {
            engine = new SyncEngine(AppManager.getInstance().getAppContext(), AppManager.getInstance().getSettings());
            engine.setListener(this);
            engine.start();
            // Failure statuses are not set here; onError records them while the engine runs.
            if (engine.isSucceeded()) {
                SyncSettings.setStatus(BackupStatus.Success, "");
                BroadcastSender.sendLastSyncInfoChanged(getContext());
                Logger2.logDebug("anyLocalChange: " + engine.hasChanges());
                // A successful pass always broadcasts the last-sync info, but sends data-changed
                // only when the engine reports local changes.
                if (engine.hasChanges()) {
                    BroadcastSender.sendSyncDataChanged(getContext());
                }
            }

            // Sync again if a resync was requested while this one was running
            if (resyncPending) {
                // Example: cancelSync during a pass sets the flag; after the pass ends, the thread
                // waits 2000 ms and runs a fresh pass with a new engine on the same SyncResult.
                resyncPending = false;
                ThreadUtils.sleep(2000L);
                performSync(syncResult);
            }
        }
    }

    private void scheduleAlarm() {
        synchronized (this) {
            SyncScheduler.scheduleAlarm(getContext());
        }
    }

    /**
     * Replaces any earlier timer, then re-arms the wake-up alarm now and every 10000 ms.
     * scheduleAlarm places the alarm 15 s ahead, so during a pass it always stays between 5 and 15
     * s in the future.
     */
    private void startTimer() {
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (SyncAdapter.this) {
                    // A tick that runs after stopTimer has cleared the field leaves the alarm
                    // alone.
                    if (timer == null) return;
                    // Both helpers take this adapter's lock again inside the task's own lock,
                    // which Java allows because monitors are reentrant.
                    cancelAlarmSafely();
                    scheduleAlarm();
                }
            }
        }, 0, 10000L);
    }

    /**
     * Called from onPerformSync's finally block, so the timer stops whether the pass ends normally
     * or with an exception.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onProgress(int progress) {
        // Only changes are broadcast: reports of 40, 40 and 55 send 40 and 55.
        if (lastErrorCode != progress) {
            lastErrorCode = progress;
            // Sending the progress Error Code
            BroadcastSender.sendSyncProgressChanged(getContext(), progress);
        }
    }

    @Override
    public void onError(Exception e) {
        // Maps the exception to a BackupStatus and a user message, raises the matching SyncResult
        // counter for the auth and conflict cases, then stores the status and broadcasts it. The
        // first matching branch wins, so a subtype must be tested before its supertype.
        Logger2.logWithSender(this, "onError: " + e.getClass().getName());
        String error;
        BackupStatus status;

        if (e instanceof SyncEngine.NoNetworkException) {
            // As in the next three branches, the failure is counted in numAuthExceptions.
            syncResult.stats.numAuthExceptions++;
            status = BackupStatus.Failure_NoPermission;
            error = getContext().getString(R.string.message_no_connection) + "\n"
                    + getContext().getString(R.string.status_no_unlink) + "\n"
                    + getContext().getString(R.string.status_no_delete);
        } else if (e instanceof SyncEngine.NoAccountException) {
            syncResult.stats.numAuthExceptions++;
            status = BackupStatus.Failure_NoGoogleAccount;
            error = getContext().getString(R.string.status_no_google_cloud_account);
        } else if (e instanceof AuthRecoverableException) {
            syncResult.stats.numAuthExceptions++;
            status = BackupStatus.Failure_GooglePlayServices;
            error = getContext().getString(R.string.status_google_play_services_required,
                    GoogleApiAvailability.getInstance().getErrorString(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext())));
            BroadcastSender.sendSyncGooglePlayServicesRequired(getContext());
        } else if (e instanceof AuthRequest) {
            syncResult.stats.numAuthExceptions++;
            status = BackupStatus.Failure_Auth;
            error = getContext().getString(R.string.status_auth_required);
            // The request object itself goes into the broadcast, so a receiver can act on the
            // authentication it describes.
            BroadcastSender.sendSyncAuthRequired(getContext(), (AuthRequest) e);
        } else if (e instanceof SyncEngine.ServerBusyException) {
            // Counted as a conflict rather than an auth failure, and shown as a version message
            // that includes the application's name.
            syncResult.stats.numConflictDetectedExceptions++;
            status = BackupStatus.Failure_Version;
            error = getContext().getString(R.string.status_version_message, getContext().getString(R.string.title_application_name));
        }
        else if (e instanceof IOException)
        {
            // With no network, the I/O failure is reported as offline and the offline flag is set,
            // which lets requestAutoSync treat a sync as due on its next call without waiting for
            // the interval.
            if (!NetworkUtils.isNetworkAvailable(getContext()))
            {
                status = BackupStatus.Failure;
                error = getContext().getString(R.string.status_offline);
                SyncSettings.setOffline(true);
            }
            else
            {
                IOException e2 = (IOException) e;
                // The GoogleDriveUtils checks are tried in this order, and AuthIOException is
                // considered only when none of them match; the numbers in the messages are fixed
                // strings passed to the format resource.
                if (GoogleDriveUtils.isServerError(e2)) {
                    status = BackupStatus.Failure;
                    error = getContext().getString(R.string.status_server_unavailable);
                } else if (GoogleDriveUtils.isBadRequest(e2)) {
                    status = BackupStatus.Failure;
                    error = getContext().getString(R.string.status_bad_request, "400");
                } else if (GoogleDriveUtils.isUnauthorized(e2)) {
                    status = BackupStatus.Failure;
                    error = getContext().getString(R.string.status_bad_request, "401");
                } else if (GoogleDriveUtils.isForbidden(e2)) {
                    status = BackupStatus.Failure;
                    error = GoogleDriveUtils.getErrorMessage(getContext(), e2);
                } else if (GoogleDriveUtils.isRateLimited(e2)) {
                    status = BackupStatus.Failure;
                    error = getContext().getString(R.string.status_bad_request, "429");
                } else if (e instanceof AuthIOException) {
                    status = BackupStatus.Failure;
                    error = getContext().getString(R.string.status_bad_request, "Authentication Error");
                } else {
                    status = BackupStatus.Failure;
                    error = getContext().getString(R.string.status_server_error);
                }
            }
        }
        else {
            // Other Exception types
            status = BackupStatus.Failure;
            error = getContext().getString(R.string.status_unknown_sync_error);
        }

        // The status and message are stored with the current time, then listeners learn that the
        // last-sync info changed.
        SyncSettings.setStatus(status, error);
        BroadcastSender.sendLastSyncInfoChanged(getContext());
    }

    /**
     * Cancels the running engine and requests another sync pass.
     */

    public void cancelSync() {
        // The flag is set before the engine is cancelled, so performSync sees it and runs another
        // pass; with no engine yet, the flag still causes an extra pass after the next one.
        resyncPending = true;
        if (engine != null) {
            engine.cancel();
        }
    }

    /**
     * Default Android SyncAdapter on PerformSync callback method.
     */

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                              SyncResult syncResult) {
        Logger2.logWithSender(this, "onPerformSync");

        // Cleared on every call, so a cancel aimed at an earlier sync does not stop this one.
        cancelled = false;

        // Only sync once the application has been initialized
        if (AppManager.getInstance().isInitialized()) {
            // Reset the sync throttle
            SyncScheduler.resetSyncThrottle();

            // The app's manual extra skips the network-policy check; other requests run only when
            // isAutoSyncAllowed passes, and otherwise return without touching the status.
            if (extras.getBoolean("net.dalbetro.android.mynotes.SYNC_PERFORMED_MANUALLY", false) || SyncScheduler.isAutoSyncAllowed(getContext()))
            {
                startTimer();
                try {
                    performSync(syncResult);
                } finally {
                    // The timer is stopped first and the alarm cancelled after it, so the pass
                    // ends with no wake-up alarm set.
                    stopTimer();
                    cancelAlarmSafely();
                }
            }
        }
    }

    /**
     * Sets the cancel flag and stops the engine. An unfinished pass is marked Canceled and
     * offline, which lets requestAutoSync retry without waiting for the interval, and any local
     * changes made so far are still announced.
     */
    @Override
    public void onSyncCanceled() {
        super.onSyncCanceled();
        cancelled = true;
        if (engine != null) {
            engine.cancel();
            if (!engine.isSucceeded()) {
                SyncSettings.setOffline(true);
                SyncSettings.setStatus(BackupStatus.Canceled, getContext().getString(R.string.status_sync_canceled));
                BroadcastSender.sendLastSyncInfoChanged(getContext());
            }
            if (engine.hasChanges()) {
                BroadcastSender.sendSyncDataChanged(getContext());
            }
        }
    }
}
