/*
 * Decides when the app's sync runs and arms the wake-up alarm that backs it up. requestAutoSync,
 * also driven by a two-minute timer, checks that settings exist, that no backup or export is
 * running and that the interval has passed or the last sync ended offline. runAutoSync then checks
 * a 3 s cooldown, the network policy and that no sync is active before ensuring the account and
 * requesting a sync. resumeInterruptedSync does this once per process for a sync whose stored
 * status was left in progress. The cooldown and the resume flag are static state shared by all
 * callers, and SyncAdapter uses scheduleAlarm and cancelAlarm around each pass.
 */
package app.sync;

import app.backup.BackupManager;
import app.core.AppManager;
import app.core.BackupMode;
import app.core.BackupStatus;
import app.drive.sync.DriveAccount;
import app.export.NoteExporter;
import app.util.BackgroundExecutor;
import app.util.Logger2;
import app.util.NetworkUtils;
import app.util.PendingIntentFlags;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.util.Timer;
import java.util.TimerTask;

import net.dalbetro.android.mynotes.receiver.AlarmReceiver;
import net.dalbetro.android.mynotes.sync.SyncService;

import notes.db.NotesRepository;

/**
 * Handles sync-related utility operations.
 */
public abstract class SyncScheduler {

    /**
     * Static, so the resume check happens at most once per process, whichever caller comes first.
     */
    private static boolean resumeChecked = false;

    /**
     * On the first call only, requests a sync if the stored status is still in progress but no sync is active.
     * Returns {@code true} if such a sync was requested.
     **/
    public static boolean resumeInterruptedSync(Context context, Class<?> caller) {
        if (!resumeChecked) {
            // The flag is set before the checks, so a false result still uses up the only attempt.
            resumeChecked = true;
            // Resume sync if it was interrupted
            final boolean syncInterrupted = isCooldownOver()
                    && !SyncAccounts.isSyncActive()
                    && SyncSettings.getStatus() == BackupStatus.InProgress
                    && SyncSettings.isSyncing()
                    && hasAccount(context);
            // A sync counts as interrupted only when the cooldown is over, the framework reports
            // nothing active, the stored status is in progress with the syncing flag set, and a
            // Drive account name is stored.
            if (syncInterrupted) {
                // Requested as manual so onPerformSync skips the network-policy check; the
                // cooldown then stops an auto request within 3 s from requesting again, and any
                // leftover alarm is removed.
                SyncAccounts.requestSync(true);
                SyncSettings.setSyncing(false);
                startCooldown();
                cancelAlarm(context);
                Logger2.logDebug(String.format("Request sync after interruption (%s)", caller.getSimpleName()));
            }
            return syncInterrupted;
        }
        return false;
    }

    /**
     * Requests auto sync if it's due, no backup or export is running and the settings are available.
     */
    public static void requestAutoSync(final Context context, final boolean async, final Class<?> caller) {
        // Due means offline, or a longer time since the last sync than the interval: with a 30 min
        // interval and the last sync 20 min ago, nothing is due unless the offline flag is set.
        // When nothing is due, only a false result is logged.
        if (isSyncSettingsAvailable() && !isSyncInProgress() && !isDriveConnected()
                && (SyncSettings.isOffline()
                || (System.currentTimeMillis() - SyncSettings.getLastSyncTime()) > SyncSettings.getSyncIntervalMillis())) {
            // With async true, the checks above still run on the caller's thread; only runAutoSync
            // moves to the background executor.
            if (async) {
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        runAutoSync(context, caller);
                    }
                });
            } else {
                runAutoSync(context, caller);
            }
        } else {
            Logger2.logDebug(String.format("AutoSync (%s): ", caller.getSimpleName()) + false);
        }
    }

    /**
     * Returns {@code true} if sync can run based on current settings and network state.
     */
    public static boolean isAutoSyncAllowed(Context context) {
        // Any network policy other than the two enabled values gives false, and Wi-Fi-only also
        // needs a Wi-Fi connection.
        return isSyncSettingsAvailable()
                && NetworkUtils.isNetworkAvailable(context)
                && (SyncSettings.getNetworkPolicy() == BackupMode.Enabled_WifiOrMobileNetwork
                || (SyncSettings.getNetworkPolicy() == BackupMode.Enabled_WifiOnly && NetworkUtils.isWifiConnected(context)));
    }

    /**
     * Fixed answers; needsAccountPermission tests both, so its first two conditions always pass.
     */
    public static boolean isSyncUnsupported() {
        return false;
    }

    public static boolean isSyncSupported() {
        return true;
    }

    /**
     * Cancels a scheduled alarm.
     */
    public static void cancelAlarm(Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                // Cancelling works because this builds a PendingIntent equal to the one
                // scheduleAlarm used; any exception is swallowed.
                alarmManager.cancel(createSyncAlarmIntent(context));
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Time before which auto and resumed syncs are refused, where 0 means no cooldown;
     * resetSyncThrottle clears it at the start of every framework sync.
     */
    private static long cooldownUntil = 0;

    private static boolean isCooldownOver() {
        return System.currentTimeMillis() > cooldownUntil;
    }

    private static void startCooldown() {
        // Example: a request made at t ms blocks further auto requests until t + 3000.
        cooldownUntil = System.currentTimeMillis() + 3000;
    }

    /**
     * Synchronized on the class, so concurrent callers run one at a time; a second caller within 3
     * s of a successful request sees the cooldown and returns false.
     */
    private static synchronized boolean runAutoSync(Context context, Class<?> caller) {
        final boolean done = SyncScheduler.isCooldownOver()
                && SyncScheduler.isAutoSyncAllowed(context)
                && !SyncAccounts.isSyncActive();
        if (done) {
            // The account is ensured on this thread before the request because requestSync targets
            // that account.
            SyncAccounts.forceSyncAccount(context, false);
            // A non-manual request, so onPerformSync checks the network policy again when it runs.
            SyncAccounts.requestSync(false);
            SyncScheduler.startCooldown();
        }
        Logger2.logDebug(String.format("AutoSync (%s): ", caller.getSimpleName()) + done);
        return done;
    }

    /**
     * Creates a Google sign-in client with access to the Drive app data folder.
     */
    public static GoogleSignInClient getGoogleSignInClient(Context context) {
        // Asks for the Drive app-data folder scope plus the user's email address.
        return GoogleSignIn.getClient(
                context,
                new GoogleSignInOptions
                        .Builder()
                        .requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"))
                        .requestEmail()
                        .build()
        );
    }

    private static PendingIntent createSyncAlarmIntent(Context context) {
        Intent i = new Intent(context, AlarmReceiver.class);
        i.setAction("net.dalbetro.android.mynotes.ACTION_SYNC_WAKEUP");
        // Request code 1 and the fixed action identify this alarm; cancelAlarm relies on building
        // an equal PendingIntent.
        return PendingIntent.getBroadcast(context, 1, i, PendingIntentFlags.DEFAULT_FLAGS);
    }

    private static boolean isSyncInProgress() {
        // True while the object from getNoteRepository reports that it is running; a missing
        // object counts as not running.
        BackupManager backupManager = AppManager.getInstance().getNoteRepository();
        return backupManager != null && backupManager.isRunning();
    }

    private static boolean isDriveConnected() {
        // True only while the data store reports an export in progress, which makes
        // requestAutoSync skip.
        NoteExporter noteExporter = AppManager.getInstance().getDataStore();
        return noteExporter != null && noteExporter.isExporting();
    }

    public static boolean hasAccount(Context context) {
        // Any non-empty stored Drive account name counts; a null or empty name means no account.
        return !TextUtils.isEmpty(new DriveAccount(context).getAccountName());
    }

    private static boolean isSyncSettingsAvailable() {
        NotesRepository settings = AppManager.getInstance().getSettings();
        boolean ok = settings != null;
        if (ok) {
            // The result is not used; only the presence of the settings matters
            settings.isFirstRun();
        }
        return ok;
    }

    /**
     * Clears the sync cooldown.
     */
    public static void resetSyncThrottle() {
        clearSyncThrottle();
    }

    private static void clearSyncThrottle() {
        cooldownUntil = 0;
    }

    /**
     * Schedules a sync wake-up alarm 15 seconds from now; exact when exact alarms are allowed.
     */
    public static void scheduleAlarm(Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                // The wake-up time is 15000 ms from now on the elapsed-realtime clock, which keeps
                // counting during deep sleep, and the WAKEUP type wakes the device.
                final long wakeupTime = SystemClock.elapsedRealtime() + 15 * 1000;
                // From Android 12 (API 31) on, an app that may not schedule exact alarms falls
                // back to an inexact set, which can fire later than 15 s.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !ExactAlarmChecker.canScheduleExact(alarmManager)) {
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, wakeupTime, createSyncAlarmIntent(context));
                } else {
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, wakeupTime, createSyncAlarmIntent(context));
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * True only below Android 8.0 (API 26) when GET_ACCOUNTS has not been granted.
     */
    public static boolean needsAccountPermission(Context context) {
        return isSyncSupported()
                && !isSyncUnsupported()
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                && androidx.core.content.ContextCompat.checkSelfPermission(context, "android.permission.GET_ACCOUNTS") != PackageManager.PERMISSION_GRANTED;
    }

    public static void startPeriodicSync(Context context) {
        // Runs requestAutoSync asynchronously every 120000 ms, starting two minutes after the
        // call; each run's exception is caught because an uncaught one would end the Timer's
        // thread and all later runs.
        final Timer timer = new Timer();
        try {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        SyncScheduler.requestAutoSync(context, true, TimerTask.class);
                    } catch (Exception e) {
                        //it's periodic job and the next try will be in 2 min, we can ignore one
                    }
                }
            }, 120000L, 120000L);
        } catch (Exception e) {
        }
    }

    public static void stopSyncService(Context context) {
        // Stops the sync service and removes the wake-up alarm. It then clears the stored syncing
        // flag, so resumeInterruptedSync will not restart the sync, and cancels any framework sync
        // for the account.
        context.stopService(new Intent(context, SyncService.class));
        SyncScheduler.cancelAlarm(context);
        SyncSettings.setSyncing(false);
        SyncAccounts.cancelSync();
    }
}
