/*
 * Schedules reminder alarms and shows reminder notifications. init must run first: it stores the
 * repository and the AlarmManager and NotificationManager that the other methods read from static
 * fields without null checks. Alarms are broadcast PendingIntents to AlarmReceiver, keyed by each
 * reminder's getPattern value. For that reason, scheduleAlarm and cancelAlarm build intents with
 * the same component, action and request code. Notifications are posted under the reminder's
 * getPriority value, which cancelNotification reuses. Exact-alarm and notification permission
 * results are cached in Boolean fields, which refresh flags or resetPermissionCache clear.
 */
package app.about;

import notes.db.NotesRepository;

import app.compat.NotificationChannelCreator;
import app.compat.NotificationChannelLookup;
import app.compat.NotificationChannelFactory;

import app.util.RandomIds;
import app.util.UriUtils;
import app.util.BackgroundExecutor;
import app.util.Logger2;
import app.util.PendingIntentFlags;
import app.util.DateTimeUtils;

import app.sync.ExactAlarmChecker;

import app.notes.Note;
import app.notes.Reminder;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.LaunchActivity;
import net.dalbetro.android.mynotes.receiver.AlarmReceiver;
import net.dalbetro.android.mynotes.receiver.IntentReceiver;

public abstract class NotificationScheduler {
    private static AlarmManager alarmManager;
    /**
     * Set true by the first scheduleAlarmsOnce call, which makes every later call return
     * immediately. No method here reads it for channel creation.
     */
    private static boolean channelCreated;
    /**
     * Cached exact-alarm result. Null means not yet checked or reset, and isPermissionGranted
     * reports false while it is null.
     */
    private static Boolean exactAlarmPermissionCache;
    /**
     * Cached notification-permission result, filled only by isNotificationPermissionGranted. Null
     * reads as not granted in isPermissionGranted.
     */
    private static Boolean notificationPermissionCache;
    private static NotificationManager notificationManager;
    private static NotesRepository repository;

    /**
     * Set an exact alarm to the given pending intent at the given trigger time in the future.
     *
     * @param triggerAtMillis When to trigger the alarm, in milliseconds since the epoch
     * @param pendingIntent   The pending intent to use for the alarm
     */
    private static void setExactAlarm(long triggerAtMillis, PendingIntent pendingIntent) {
        // Java monitors are reentrant, so calls that arrive from scheduleAllAlarms, which already
        // holds this class lock, proceed without blocking.
        synchronized (NotificationScheduler.class) {
            try {
                // An IllegalStateException is swallowed here, so a refused alarm leaves no trace
                // and scheduleAlarm still returns true.
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
            } catch (IllegalStateException ignored) {
            }
        }
    }

    /**
     * Set an exact alarm to the given pending intent at the given trigger time in the future, even if the device is in low power idle (a.k.a. doze) modes.
     *
     * @param triggerAtMillis When to trigger the alarm, in milliseconds since the epoch
     * @param pendingIntent   The pending intent to use for the alarm
     */
    private static void setExactAlarmAllowWhileIdle(long triggerAtMillis, PendingIntent pendingIntent) {
        synchronized (NotificationScheduler.class) {
            try {
                // SecurityException is swallowed as well, which AlarmManager throws on newer
                // Android versions when exact alarms are not permitted.
                AlarmHelper.setExactAndAllowWhileIdle(alarmManager, 0, triggerAtMillis, pendingIntent);
            } catch (IllegalStateException | SecurityException ignored) {
            }
        }
    }

    public static void requestExactAlarmPermission(Activity activity) {
        // Uses request code 2501 by default, so a result handler must compare against that same
        // value.
        requestExactAlarmPermission(activity, 2501);
    }

    public static void requestExactAlarmPermission(Activity activity, int requestCode) {
        Intent scheduleAlarmIntent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                AboutHelper.getPackageUri(activity));
        try {
            // If no activity handles the settings intent, the request is dropped and no result
            // arrives.
            activity.startActivityForResult(scheduleAlarmIntent, requestCode);
        } catch (ActivityNotFoundException e) {
        }
    }

    public static void openNotificationSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        try {
            // Request code 2503 identifies this screen's result to the calling activity.
            activity.startActivityForResult(intent, 2503);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    public static void openReminderChannelSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        // This channel id must match the one used by createReminderChannel and the notification
        // builder, or the wrong settings screen opens.
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, "notification_channel_reminders");
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        try {
            activity.startActivityForResult(intent, 2504);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /**
     * Show a notification for the given reminder.
     *
     * @param context The application context
     * @param id      The reminder id
     */
    public static boolean showReminderNotification(Context context, long id) {
        boolean isDisplayed = false;
        // loadNote returns the Reminder for this id. Its getRepeatInterval value is then used as
        // the note id, the same value the view and mark-as-done intents carry as NoteId.
        Reminder reminder = repository.loadNote(id);
        if (reminder != null) {
            Note note = repository.getNoteDetail(reminder.getRepeatInterval());
            // Nothing is shown for a missing note, a trashed note or a reminder that has already
            // fired, and the method then returns false.
            if (note != null && !note.isTrashed() && !reminder.hasFired()) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification_channel_reminders");
                builder.setAutoCancel(true);
                builder.setSmallIcon(R.drawable.ic_launcher_foreground_white);
                // Before Android O, sound, vibration, lights and priority are set on each
                // notification. From O onward, the reminders channel governs them.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    if (AppPreferences.isNotificationRingtoneEmpty()) {
                        builder.setDefaults(Notification.DEFAULT_ALL);
                    } else {
                        Uri soundUri = Uri.parse(AppPreferences.getNotificationRingtoneUri());
                        // When UriUtils.hasMimeType rejects the saved ringtone URI, all default
                        // behaviours are used instead of the custom sound.
                        if (UriUtils.hasMimeType(context, soundUri)) {
                            builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
                            builder.setSound(soundUri);
                        } else {
                            builder.setDefaults(Notification.DEFAULT_ALL);
                        }
                    }
                    builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                }
                // With a title, the content goes in the body and can expand through BigTextStyle.
                // With an empty title, the content becomes the title and the body is left empty.
                if (!TextUtils.isEmpty(note.getTitle())) {
                    builder.setContentTitle(note.getTitle());
                    builder.setContentText(note.getContent());
                    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(note.getContent()));
                } else {
                    builder.setContentTitle(note.getContent());
                    builder.setContentText("");
                }
                builder.setContentIntent(createViewNoteIntent(context, reminder));
                builder.addAction(R.drawable.ic_mark_as_done, context.getString(R.string.reminder_action_done), createMarkAsDoneIntent(context, reminder));
                Notification notification = builder.build();
                // The notification id is the reminder's getPriority value. cancelNotification and
                // the mark-as-done intent's NotificationId use the same value to remove this
                // notification.
                notificationManager.notify(reminder.getPriority(), notification);
                isDisplayed = true;
            }
        }
        return isDisplayed;
    }

    /**
     * Any exception, including a null manager before init, makes the method return true.
     */
    public static boolean areNotificationsEnabled() {
        try {
            return notificationManager.areNotificationsEnabled();
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Below Android S no exact-alarm permission applies, so scheduling is treated as allowed. From
     * S onward, the call forces a fresh check.
     */
    private static boolean canScheduleExactAlarmsOnDevice() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return canScheduleExactAlarms();
        }
        return true;
    }

    public static boolean canScheduleExactAlarms() {
        return canScheduleExactAlarms(true);
    }

    /**
     * With refresh false, a cached value is reused if present. The first call always queries
     * ExactAlarmChecker because the cache starts out null.
     */
    public static boolean canScheduleExactAlarms(boolean refresh) {
        boolean canSchedule = false;
        synchronized (NotificationScheduler.class) {
            if (exactAlarmPermissionCache == null || refresh) {
                exactAlarmPermissionCache = ExactAlarmChecker.canScheduleExact(alarmManager);
            }
            canSchedule = exactAlarmPermissionCache.booleanValue();
        }
        return canSchedule;
    }

    /**
     * Cancel the alarm associated with the given reminder.
     *
     * @param context  The application context
     * @param reminder The reminder
     */
    public static void cancelAlarm(Context context, Reminder reminder) {
        Logger2.logDebug("Cancel alarm: " + reminder.getPattern());
        // Extras are left off because PendingIntent matching ignores extras. The component, action
        // and request code are what must match scheduleAlarm.
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("net.dalbetro.android.mynotes.NOTE_REMINDER");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, reminder.getPattern(), intent, PendingIntentFlags.UPDATE);
        alarmManager.cancel(pendingIntent);
        // Cancelling the PendingIntent too means later NO_CREATE probes in scheduleAlarm find
        // nothing, so the next bulk pass sets this alarm again.
        pendingIntent.cancel();
    }

    public static void cancelAlarms(Context context, List<Reminder> reminders) {
        for (Reminder reminder : reminders) {
            cancelAlarm(context, reminder);
        }
    }

    /**
     * Takes the same int that was passed to notify as the notification id.
     */
    public static void cancelNotification(int reminderPriority) {
        notificationManager.cancel(reminderPriority);
    }

    public static void cancelNotification(Reminder reminder) {
        cancelNotification(reminder.getPriority());
    }

    public static void cancelNotifications(List<Reminder> reminders) {
        for (Reminder reminder : reminders) {
            cancelNotification(reminder);
        }
    }

    /**
     * Reads only the caches and never queries the system. A permission that was never checked or
     * was reset reports false, and any other permission string returns false.
     */
    public static boolean isPermissionGranted(String permission) {
        switch (permission) {
            case Manifest.permission.POST_NOTIFICATIONS: {
                Boolean granted = notificationPermissionCache;
                return granted != null && granted.booleanValue();
            }
            case Manifest.permission.SCHEDULE_EXACT_ALARM: {
                Boolean granted = exactAlarmPermissionCache;
                return granted != null && granted.booleanValue();
            }
            default:
                return false;
        }
    }

    /**
     * Clearing a cache makes the next non-refresh check query again. Permission strings other than
     * the two handled here are ignored.
     */
    public static void resetPermissionCache(String permission) {
        switch (permission) {
            case Manifest.permission.POST_NOTIFICATIONS:
                notificationPermissionCache = null;
                return;
            case Manifest.permission.SCHEDULE_EXACT_ALARM:
                exactAlarmPermissionCache = null;
                return;
            default:
                return;
        }
    }

    public static void createReminderChannel(Context context) {
        try {
            NotificationChannel channel = NotificationChannelLookup.getNotificationChannel(notificationManager, "notification_channel_reminders");
            // A channel is created only when lookup finds none, so an existing channel is left as
            // is. Any exception, such as a null manager before init, is swallowed and no channel
            // is made.
            if (channel == null) {
                NoOpHelper.doNothing();
                channel = NotificationChannelFactory.newNotificationChannel("notification_channel_reminders", context.getString(2131755525), NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(true);
                NotificationChannelHelper.setVibrationEnabled(channel, true);
                NotificationChannelCreator.createNotificationChannel(notificationManager, channel);
            }
        } catch (Exception ignored) {
        }
    }

    public static int nextRequestCode() {
        // Each call returns a random positive int, so separate notifications' mark-as-done intents
        // normally get distinct request codes and do not replace one another.
        return RandomIds.nextPositiveInt();
    }

    public static int nextAlarmRequestCode() {
        return RandomIds.nextPositiveInt();
    }

    private static PendingIntent createMarkAsDoneIntent(Context context, Reminder reminder) {
        Intent i = new Intent(context, IntentReceiver.class);
        i.setAction("net.dalbetro.android.mynotes.NOTE_REMINDER_MARKED_AS_DONE");
        i.putExtra("NoteId", reminder.getRepeatInterval());
        i.putExtra("NotificationId", reminder.getPriority());
        return PendingIntent.getBroadcast(context, nextRequestCode(), i, PendingIntentFlags.REPLACE);
    }

    private static PendingIntent createAlarmViewIntent(Context context, int flags) {
        // The request code depends on the SDK level (2 from Android S, else 1), so a marker made
        // under one level is not found by a probe under the other.
        int alarmCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? 2 : 1;
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(Intent.ACTION_VIEW);

        // This broadcast acts as a marker: scheduleAllAlarms arms it five years ahead, and
        // scheduleAlarmsOnce probes for it with NO_CREATE.
        return PendingIntent.getBroadcast(context, alarmCode, intent, flags);
    }

    private static PendingIntent createViewNoteIntent(Context context, Reminder reminder) {
        Intent intent = new Intent(context, LaunchActivity.class);
        // NEW_TASK lets the activity start from a notification outside any task, and CLEAR_TASK
        // replaces the existing task so LaunchActivity starts at the root.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setAction("net.dalbetro.android.mynotes.NOTIFICATION_VIEW_NOTE");
        intent.putExtra("NoteId", reminder.getRepeatInterval());
        return PendingIntent.getActivity(context, RandomIds.nextPositiveInt(), intent, PendingIntentFlags.REPLACE);
    }

    /**
     * Must run before the other methods, because they read these fields without null checks.
     */
    public static void init(Context context, NotesRepository notesRepository) {
        repository = notesRepository;
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createReminderChannel(context);
        }
    }

    public static boolean isNotificationPermissionGranted(Context context) {
        return isNotificationPermissionGranted(context, true);
    }

    public static boolean isNotificationPermissionGranted(Context context, boolean refresh) {
        // With refresh false, a cached result is reused. The return unboxes a value that was
        // either just assigned or already non-null.
        if (notificationPermissionCache == null || refresh) {
            notificationPermissionCache = ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
        }

        return notificationPermissionCache;
    }

    public static boolean isSchedulingWindowOpen() {
        // True once getNoteCount reaches 480. For example, 479 gives false and 480 gives true.
        return repository.getNoteCount() >= 480;
    }

    public static boolean isReminderActive(Reminder reminder) {
        // True only when the scheduling window is open and the reminder is null or dated in the
        // past. A future-dated reminder always yields false.
        return (reminder == null || DateTimeUtils.isInPast(reminder.getDate())) && isSchedulingWindowOpen();
    }

    public static void scheduleAlarmsOnce(final Context context) {
        // The flag is set before the probe, so this runs at most once per process even if no
        // scheduling follows.
        if (!channelCreated) {
            channelCreated = true;
            // Schedules all alarms in the background only when the marker PendingIntent is absent.
            // It passes isModified false, so existing alarms are kept, and disregardTime true.
            if (createAlarmViewIntent(context, PendingIntentFlags.NO_CREATE) == null) {
                BackgroundExecutor.execute(() -> scheduleAllAlarms(context, false, true));
            }
        }
    }

    public static boolean scheduleAlarm(Context context, Reminder reminder) {
        // Returns false without trying when exact alarms are not allowed. Otherwise the reminder
        // is treated as modified, so its alarm is always reset if the reminder is still upcoming.
        return canScheduleExactAlarmsOnDevice() && scheduleAlarm(context, reminder, true, false);
    }

    private static boolean scheduleAlarm(Context context, Reminder reminder, boolean isModified, boolean disregardTime) {
        boolean isScheduled = false;

        // With disregardTime, only a date not yet passed counts as upcoming. Otherwise the
        // decision goes through isBeforeDay instead of isInPast.
        boolean isIncoming = disregardTime ? !DateTimeUtils.isInPast(reminder.getDate())
            : !DateTimeUtils.isBeforeDay(reminder.getDate());

        if (isIncoming) {
            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.setAction("net.dalbetro.android.mynotes.NOTE_REMINDER");
            intent.putExtra("NoteId", reminder.getRepeatInterval());
            intent.putExtra("NoteReminderId", reminder.getId());

            // Unless isModified forces it, an alarm is set only when NO_CREATE finds no matching
            // PendingIntent, so a bulk pass leaves existing alarms untouched.
            if (isModified || PendingIntent.getBroadcast(context, reminder.getPattern(), intent, PendingIntentFlags.NO_CREATE) == null) {
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, reminder.getPattern(), intent, PendingIntentFlags.UPDATE);
                // From Android M, the idle-permitted call is used. Older versions fall back to
                // plain setExact.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    setExactAlarmAllowWhileIdle(reminder.getDate().getTimeInMillis(), pendingIntent);
                } else {
                    setExactAlarm(reminder.getDate().getTimeInMillis(), pendingIntent);
                }
                isScheduled = true;
            }
        }
        Logger2.logDebug("Schedule alarm: " + reminder.getPattern() + " (isIncoming: " + isIncoming + ", result: " + isScheduled + ")");
        return isScheduled;
    }

    /**
     * Schedule alarms for all existing reminders.
     *
     * @param context The application context
     */
    public static int scheduleAllAlarms(Context context, boolean isModified, boolean disregardTime) {
        int count = 0;
        synchronized (NotificationScheduler.class) {
            boolean canSchedule = canScheduleExactAlarmsOnDevice();
            // A null repository (init not run) skips the reminders, but the marker is still armed
            // below when scheduling is allowed.
            if (repository != null && canSchedule) {
                // listTagsWithCounts supplies the reminder list scheduled in this pass.
                List<Reminder> reminders = repository.listTagsWithCounts();
                for (Reminder reminder : reminders) {
                    if (scheduleAlarm(context, reminder, isModified, disregardTime)) {
                        count++;
                    }
                }
            }

            if (canSchedule) {
                // Re-arms the marker five years ahead on each allowed pass, which keeps it present
                // for later scheduleAlarmsOnce probes.
                setExactAlarm(DateTimeUtils.nowPlusYears(5).getTimeInMillis(),
                    createAlarmViewIntent(context, PendingIntentFlags.UPDATE));
            }

            if (canSchedule) {
                // The count is logged only when scheduling was allowed. Otherwise the method
                // returns 0 silently.
                Logger2.logWithToast(context, "Schedule Alarms: " + count + ", force: " + isModified,
                    true);
            }
        }

        return count;
    }
}
