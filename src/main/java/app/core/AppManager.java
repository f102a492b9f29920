/*
 * Process-wide singleton that owns the note databases and exporters and coordinates lock-screen
 * authentication, locale and night-mode handling. initialize must run first: initSyncListener
 * creates the NotesDatabase held in settings, and every later component in initialize receives
 * that object. Activity lifecycle callbacks feed a started-activity counter plus needsAuth and
 * lastActivityTime. checkLogin and isAuthRequired compare those values against the configured lock
 * delay.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.List;
import java.util.Locale;

import app.about.AppPreferences;
import app.about.NotificationScheduler;
import app.backup.BackupManager;
import base.ActivityBase;
import data.LocalDataHelper;
import notes.db.NotesDatabase;
import notes.db.NotesRepository;
import app.export.NoteExporter;
import app.notes.Reminder;
import app.backup.BackupScheduler;
import app.crypto.EncodedStrings;
import app.sync.SyncScheduler;
import app.sync.SyncSettings;
import app.ui.BaseToolbarActivity;
import app.util.FontProvider;
import app.util.Logger2;
import app.util.ViewHelper;

import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.appwidget.ViewNoteAppWidgetProvider;
import net.dalbetro.android.mynotes.controller.login.LoginActivity;
import net.dalbetro.android.mynotes.receiver.ConnectivityChangeReceiver;

public final class AppManager {

    private static final AppManager instance = new AppManager();
    /**
     * Becomes true only on the last step of initialize, after every component has been built.
     */
    private boolean initialized = false;
    private Context appContext;
    private NotesRepository settings;
    private BackupManager noteRepository;
    private NoteExporter dataStore;

    private Locale systemLocale = null;
    private Locale appLocale = null;

    /**
     * Incremented in onActivityStarted and decremented in onActivityStopped; zero means the last
     * started activity has just stopped.
     */
    private int startedActivityCount;
    /**
     * A value of -1 means not yet loaded; getLastActivityTime then reads the stored touch time
     * once.
     */
    private long lastActivityTime = -1;
    /**
     * Starts true, so the first lockable screen is checked. recordUnlock clears it, and a real
     * stop of a toolbar activity sets it again.
     */
    private boolean needsAuth = true;
    private boolean authForced = false;
    /**
     * Only set on Android Q and later; the next checkLogin consumes it and clears it.
     */
    private boolean transitionPending = false;

    public static AppManager getInstance() {
        return instance;
    }

    public Context getAppContext() {
        return appContext;
    }

    public BackupManager getNoteRepository() {
        return noteRepository;
    }

    public NotesRepository getSettings() {
        return settings;
    }

    /**
     * Backup launches read the backup database held by BackupManager; every other launch type gets
     * the main one.
     */
    public NotesRepository getSettingsFor(LaunchType launchType) {
        if (launchType == LaunchType.Backup) {
            return noteRepository.getBackupDb();
        } else {
            return settings;
        }
    }

    public NoteExporter getDataStore() {
        return dataStore;
    }

    /**
     * The order of calls matters: settings stays null until initSyncListener assigns it, so any
     * component constructed before that call would receive null. The final onConfigurationChanged
     * seeds systemLocale; until then applyLanguage returns false.
     */
    public void initialize(Context context) {
        appContext = context;
        Logger2.configure(false, "example.mynotes");
        Logger2.logDebug("MY NOTES - NOTEPAD - APPLICATION INIT");
        CrashHandler.install();

        initSyncListener();
        noteRepository = new BackupManager(context, settings);
        dataStore = new NoteExporter(context);
        LocalDataHelper.init(appContext);
        AppPreferences.initialize(appContext, settings);
        FontProvider.loadFonts(appContext);
        EncodedStrings.init();
        SyncSettings.setSettings(settings);
        BackupScheduler.init(settings);
        ViewNoteAppWidgetProvider.init(settings);
        NotificationScheduler.init(appContext, settings);
        SyncScheduler.startPeriodicSync(appContext);
        ConnectivityChangeReceiver.init(appContext);
        ViewHelper.disableDrawerElevationShadow();

        onConfigurationChanged(appContext.getResources().getConfiguration());
        initialized = true;
    }

    /**
     * Creates the main database and registers a listener that keeps alarms and shown notifications
     * in step with reminder changes.
     */
    private void initSyncListener() {
        settings = new NotesDatabase(appContext);
        settings.addChangeListener(new NotesRepository.NoteChangeListener() {
            @Override
            public void onRemindersRemoved(List<Reminder> reminderList) {
                // Removing a reminder clears both its pending alarm and any notification already
                // on screen.
                NotificationScheduler.cancelAlarms(appContext, reminderList);
                NotificationScheduler.cancelNotifications(reminderList);
            }

            @Override
            public void onReminderUpdated(Reminder reminder) {
                // A reminder that has already fired has no alarm left to arm, so only its shown
                // notification is cleared.
                if (reminder.hasFired()) {
                    NotificationScheduler.cancelNotification(reminder);
                } else {
                    // A new time, or a restarted reminder, needs its alarm armed again.
                    NotificationScheduler.scheduleAlarm(appContext, reminder);
                }
            }

            @Override
            public void onReminderAdded(Reminder reminder) {
                NotificationScheduler.scheduleAlarm(appContext, reminder);
            }
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void onActivityCreated(ActivityBase activity) {
        NotificationScheduler.scheduleAlarmsOnce(activity);
    }

    /**
     * Pausing a lockable screen counts as activity and resets the timer, so moving to another
     * screen within the delay does not prompt again.
     */
    public void onActivityPaused(ActivityBase activity) {
        if (activity instanceof BaseToolbarActivity && ((BaseToolbarActivity) activity).isLockable()) {
            recordUnlock();
        }
    }

    public void onActivityResumed(ActivityBase activity) {
        checkLogin(activity);
    }

    public void onActivityStarted() {
        startedActivityCount++;
    }

    public void onActivityStopped(ActivityBase activity) {
        boolean isToolbarActivity = activity instanceof BaseToolbarActivity;
        // A rotation or other configuration change keeps the session unlocked; a real stop means
        // the next resume must check again.
        if (isToolbarActivity && !activity.isChangingConfigurations()) {
            needsAuth = true;
        }

        startedActivityCount--;
        // Stores the touch time only when the last started activity stops, the screen is lockable,
        // a lock is set and the delay is over one second. getLastActivityTime reads that stored
        // value while lastActivityTime is still -1, as in a fresh process.
        if (isToolbarActivity && startedActivityCount == 0 && ((BaseToolbarActivity) activity).isLockable() && !activity.isChangingConfigurations()
                && settings.getLockType() != LockType.None && settings.getLockDelay().getMillis() > 1000) {
            AppPreferences.setLastTouchTime(System.currentTimeMillis());
        }
    }

    public void onConfigurationChanged(Configuration configuration) {
        updateLocale(configuration);
        updateNightMode(configuration);
    }

    private void updateNightMode(Configuration configuration) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Only the night bits of uiMode are compared, so other uiMode flags do not affect the
            // result.
            boolean isNightMode = ((configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
            AppPreferences.setSystemDarkTheme(isNightMode);
        }
    }

    private void updateLocale(Configuration configuration) {
        try {
            // The clone decouples the stored locale from the configuration object. If
            // configuration.locale is null the exception is caught and the previous systemLocale
            // is kept.
            Locale systemLocale = (Locale) configuration.locale.clone();
            this.systemLocale = systemLocale;
        } catch (Exception e) {
            Logger2.logError(e.getMessage());
        }
    }

    public void setTransitionPending() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            transitionPending = true;
        }
    }

    public void setAuthForced(boolean forced) {
        authForced = forced;
    }

    /**
     * Opens LoginActivity with request code 1000 when a lock is set, the screen is lockable,
     * needsAuth is true and the idle time exceeds the lock delay. For example, with a 60000 ms
     * delay, 90000 ms idle prompts and 30000 ms does not. recordUnlock runs before the launch, so
     * needsAuth stays false until the next real stop.
     */
    private void checkLogin(ActivityBase activity) {
        if (activity instanceof BaseToolbarActivity) {
            BaseToolbarActivity baseToolbarActivity = (BaseToolbarActivity) activity;
            if (settings.getLockType() != LockType.None && baseToolbarActivity.isLockable() && needsAuth) {
                if (System.currentTimeMillis() - getLastActivityTime() > settings.getLockDelay().getMillis()) {
                    recordUnlock();
                    // The isLoginStarted check keeps a second login screen from being stacked on
                    // the first.
                    if (!baseToolbarActivity.isLoginStarted()) {
                        activity.startActivityForResult(new Intent(activity, LoginActivity.class), 1000);
                        if (transitionPending) {
                            activity.overridePendingTransition(R.anim.activity_fade_in_delayed, android.R.anim.fade_out);
                        }
                    }
                }
            }
        }

        // Cleared on every call, so a pending transition applies to at most one resume.
        transitionPending = false;
    }

    public boolean isAuthRequired() {
        // Returns true whenever authForced is set, regardless of timing.
        return authForced
                || (needsAuth && System.currentTimeMillis() - getLastActivityTime() > settings.getLockDelay().getMillis());
    }

    /**
     * Loads the stored time only once. A future time becomes 0, so the elapsed time equals the
     * current epoch millis and exceeds the lock delay.
     */
    private long getLastActivityTime() {
        if (lastActivityTime == -1) {
            lastActivityTime = AppPreferences.getLastTouchTime();
            // A stored time that lies in the future is treated as zero.
            if (lastActivityTime > System.currentTimeMillis()) {
                lastActivityTime = 0;
            }
        }

        return lastActivityTime;
    }

    /**
     * Marks the user as authenticated now; both checkLogin and isAuthRequired then measure idle
     * time from this moment.
     */
    public void recordUnlock() {
        lastActivityTime = System.currentTimeMillis();
        needsAuth = false;
    }

    /**
     * Returns true when any Resources configuration was changed, and false before systemLocale is
     * known. Auto uses the system locale. Any other language reuses the cached appLocale,
     * rebuilding it only when the code or country differs; pt_BR, for example, becomes
     * Locale("pt", "BR"). Exceptions are logged, and the result reached so far is returned.
     */
    public boolean applyLanguage(Activity activity) {
        boolean appliedLanguage = false;
        if (systemLocale == null) {
            return false;
        }

        try {
            Language language = AppPreferences.getAppLocale();
            Locale selectedLocale;
            if (language.equals(Language.Auto)) {
                selectedLocale = systemLocale;
            } else {
                if ((appLocale == null) || !appLocale.getLanguage().equalsIgnoreCase(language.getCode()) || !appLocale.getCountry().equalsIgnoreCase(language.getCountry())) {
                    appLocale = new Locale(language.getCode(), language.getCountry());
                }
                selectedLocale = appLocale;
            }

            Locale currentLocale = Locale.getDefault();
            // The JVM default and the application context are updated only when the default
            // actually differs.
            if (!selectedLocale.equals(currentLocale)) {
                // Update the default locale and the application context
                Locale.setDefault(selectedLocale);
                Context applicationContext = activity.getApplicationContext();
                applyLocale(applicationContext, selectedLocale);
                appliedLanguage = true;
            }

            // The activity's own resources are checked separately, because they can still hold the
            // old locale when the default already matches.
            if (applyLocale(activity, selectedLocale)) {
                appliedLanguage = true;
            }
        } catch (Exception e) {
            Logger2.logError(e.getMessage());
        }

        return appliedLanguage;
    }

    /**
     * Changes the configuration in place and pushes it back with updateConfiguration. It returns
     * false for a null context or when the locale already matches.
     */
    private boolean applyLocale(Context context, Locale locale) {
        if (context != null) {
            Resources resources = context.getResources();
            Configuration configuration = resources.getConfiguration();
            if (!locale.equals(configuration.locale)) {
                configuration.locale = locale;
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());
                return true;
            }
        }
        return false;
    }
}
