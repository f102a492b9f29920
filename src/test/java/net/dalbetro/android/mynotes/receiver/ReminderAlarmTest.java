/*
 * Tests reminder alarms end to end under Robolectric. Notes and reminders go straight into the
 * repository, and storing or changing a reminder is expected to arm an exact alarm whose
 * PendingIntent carries the reminder action; reminderAlarms picks those alarms out of the shadow
 * alarm manager. Firing calls AlarmReceiver directly with the saved intent. flushBackground then
 * waits for the app's background work and runs what it posted to the main thread, so the
 * notification can be checked through the shadow notification manager. Further tests drive the
 * boot, exact-alarm permission, edit, delete and restart paths the same way.
 */
package net.dalbetro.android.mynotes.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import app.core.AppManager;
import app.notes.Note;
import app.notes.Reminder;
import app.reminder.ReminderDoneHandler;
import app.tasks.NoteUpdater;
import tasks.DeleteReminderTask;
import app.util.BackgroundExecutor;
import app.util.DateTimeUtils;
import notes.db.NotesRepository;

import net.dalbetro.android.mynotes.controller.note.EditNoteActivity;
import net.dalbetro.android.mynotes.controller.note.ViewNoteActivity;

/** Reminder alarms and notifications: the alarm the app arms, the receivers it arms them for. */
@RunWith(RobolectricTestRunner.class)
public class ReminderAlarmTest {
    /**
     * Action of the intents behind reminder alarms; reminderAlarms filters on it.
     */
    private static final String NOTE_REMINDER = "net.dalbetro.android.mynotes.NOTE_REMINDER";
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000L;

    private Application context;
    private NotesRepository repo;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Exact alarms are allowed before the app starts, so reminders armed from then on get
        // exact alarms; the permission test switches this off again.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        AppManager.getInstance().initialize(context);
        repo = AppManager.getInstance().getSettings();
        // Shadows of the system alarm and notification managers, used to inspect and fire what the
        // app scheduled and posted.
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private long addNote(String title, String content) {
        Note note = new Note();
        note.setTitle(title);
        note.setContent(content);
        return repo.insertNoteRow(note);
    }

    /** What SetReminderTask stores: the note's one reminder, not done. */
    private Reminder addReminder(long noteId, long time) {
        Reminder reminder = new Reminder();
        reminder.setRepeatInterval(noteId);
        reminder.setDate(time);
        // The tests rely on this insert alone to arm the reminder's alarm.
        repo.insertNote(reminder);
        return reminder;
    }

    /**
     * Keeps only alarms that have a PendingIntent whose saved intent carries the reminder action,
     * which leaves out other alarms such as the boot marker alarm.
     */
    private List<ScheduledAlarm> reminderAlarms() {
        List<ScheduledAlarm> list = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && NOTE_REMINDER.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                list.add(alarm);
            }
        }
        return list;
    }

    /** A reboot empties the alarm manager. */
    private void clearAlarms() {
        // Cancels each alarm by its PendingIntent through the real manager, so the shadow drops
        // it.
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            manager.cancel(alarm.operation);
        }
    }

    /** Waits for the app's background executor, then runs what it posted to the main thread. */
    private static void flushBackground() throws Exception {
        // The latch task goes through the same executor; if it has not run within 10 seconds, the
        // assert fails the test.
        CountDownLatch latch = new CountDownLatch(1);
        BackgroundExecutor.execute(latch::countDown);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        // The idle then runs the callbacks that the background work posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** BootCompletedReceiver works on its own thread (goAsync); the marker alarm is set last. */
    private void waitForMarkerAlarm() throws Exception {
        // Polls up to 200 times at 50 ms intervals, about 10 seconds in all, for an alarm whose
        // intent has the VIEW action, and returns as soon as one is scheduled.
        for (int i = 0; i < 200; i++) {
            for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                if (alarm.operation != null && Intent.ACTION_VIEW.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                    return;
                }
            }
            Thread.sleep(50);
        }
    }

    private Intent fire(ScheduledAlarm alarm) throws Exception {
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        // Delivers the saved intent straight to AlarmReceiver, bypassing the alarm manager, and
        // returns the intent so its extras can be checked.
        new AlarmReceiver().onReceive(context, intent);
        flushBackground();
        return intent;
    }

    @Test
    public void reminderSetInViewerArmsExactAlarmAndReceiverPostsNotificationWithDoneAction() throws Exception {
        long noteId = addNote("Dentist", "call at nine");
        ViewNoteActivity viewer = Robolectric.buildActivity(ViewNoteActivity.class,
                new Intent(context, ViewNoteActivity.class).putExtra("NoteId", noteId).putExtra("NoteIds", new long[]{noteId}))
                .setup().get();
        // Lets the viewer's background load finish before the reminder is set.
        flushBackground();
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(System.currentTimeMillis() + 2 * HOUR);
        // Takes the same path as the date picker callback, with a time two hours ahead, i.e. now
        // plus 7,200,000 ms.
        viewer.onReminderDateSet(when);

        List<ScheduledAlarm> armed = reminderAlarms();
        assertEquals(1, armed.size());
        // Exactly one wake-up alarm at the chosen millisecond, delivered as a broadcast.
        assertEquals(AlarmManager.RTC_WAKEUP, armed.get(0).type);
        assertEquals(when.getTimeInMillis(), armed.get(0).triggerAtTime);
        assertTrue(shadowOf(armed.get(0).operation).isBroadcast());
        Intent intent = fire(armed.get(0));
        assertEquals(noteId, intent.getLongExtra("NoteId", -1));

        List<Notification> posted = notifications.getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        // The notification shows the note's title and content, on the reminders channel, which
        // must also exist, and carries a single Done action.
        assertEquals("Dentist", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("call at nine", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("notification_channel_reminders", notification.getChannelId());
        assertNotNull(((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("notification_channel_reminders"));
        assertEquals(1, notification.actions.length);
        assertEquals(context.getString(net.dalbetro.android.mynotes.R.string.reminder_action_done), notification.actions[0].title.toString());
    }

    @Test
    public void doneActionMarksReminderDoneAndCancelsNotification() throws Exception {
        long noteId = addNote("Pay rent", "by Friday");
        addReminder(noteId, System.currentTimeMillis() + HOUR);
        fire(reminderAlarms().get(0));
        Notification notification = notifications.getAllNotifications().get(0);
        // Firing alone does not mark the reminder as fired; only the Done action does.
        assertFalse(repo.getNoteById(noteId).hasFired());

        // The Done action's own PendingIntent, delivered as the system would.
        PendingIntent done = notification.actions[0].actionIntent;
        assertTrue(shadowOf(done).isBroadcast());
        // IntentReceiver handles the Done action; afterwards the reminder counts as fired and the
        // notification is gone.
        new IntentReceiver().onReceive(context, shadowOf(done).getSavedIntent());

        assertTrue(repo.getNoteById(noteId).hasFired());
        assertEquals(0, notifications.size());
    }

    @Test
    public void trashedNoteOrDoneReminderPostsNoNotification() throws Exception {
        long trashedId = addNote("Old", "gone");
        addReminder(trashedId, System.currentTimeMillis() + HOUR);
        // Captured before trashing, so the alarm armed while the note was live can still be fired.
        ScheduledAlarm trashedAlarm = reminderAlarms().get(0);
        repo.setTrashed(new long[]{trashedId}, true);
        fire(trashedAlarm);
        assertEquals(0, notifications.size());

        long doneId = addNote("Done", "already");
        Reminder reminder = addReminder(doneId, System.currentTimeMillis() + 2 * HOUR);
        // The last alarm in the list belongs to the newest reminder, since the trashed note's
        // alarm may still be listed.
        ScheduledAlarm doneAlarm = reminderAlarms().get(reminderAlarms().size() - 1);
        Reminder stored = repo.getNoteById(doneId);
        stored.setFired(true);
        repo.containsNote(stored);
        Intent intent = shadowOf(doneAlarm.operation).getSavedIntent();
        // The alarm intent carries the same id as the Reminder object passed to addReminder.
        assertEquals(reminder.getId(), intent.getLongExtra("NoteReminderId", -1));
        fire(doneAlarm);
        assertEquals(0, notifications.size());
    }

    @Test
    public void bootCompletedRearmsFutureAndTodaysRemindersOnly() throws Exception {
        // With T as the start of today, the three reminders fall at T plus 33 hours (9:00
        // tomorrow), at T itself, and at T minus 12 hours (noon yesterday).
        long tomorrow = DateTimeUtils.startOfToday().getTimeInMillis() + 24 * HOUR + 9 * HOUR;
        addReminder(addNote("Tomorrow", "a"), tomorrow);
        addReminder(addNote("Today", "b"), DateTimeUtils.startOfToday().getTimeInMillis());
        addReminder(addNote("Yesterday", "c"), DateTimeUtils.startOfToday().getTimeInMillis() - 12 * HOUR);
        // Simulates the reboot by emptying the alarm manager before the boot broadcast.
        clearAlarms();

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the receiver; its work continues on another thread, so the marker alarm is awaited
        // next.
        shadowOf(Looper.getMainLooper()).idle();

        // Earlier today still counts (AlarmManager fires it at once); yesterday's is over.
        waitForMarkerAlarm();
        // Tomorrow's reminder and today's midnight reminder are armed; yesterday's is not.
        assertEquals(2, reminderAlarms().size());
        List<Long> times = new ArrayList<>();
        for (ScheduledAlarm alarm : reminderAlarms()) {
            times.add(alarm.triggerAtTime);
        }
        assertTrue(times.contains(tomorrow));
    }

    @Test
    public void exactAlarmPermissionGrantedArmsTheRemindersThatWereRefused() throws Exception {
        // With exact alarms refused, inserting the reminder arms nothing.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        addReminder(addNote("Later", "x"), System.currentTimeMillis() + HOUR);
        assertEquals(0, reminderAlarms().size());

        List<Intent> granted = new ArrayList<>();
        // Records the app's local broadcast announcing that the permission was granted.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                granted.add(intent);
            }
        }, new IntentFilter("net.dalbetro.android.mynotes.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_GRANTED"));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The system broadcast for a changed permission state; the idle runs the receiver, and
        // flushBackground runs its background work.
        context.sendBroadcast(new Intent(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        flushBackground();

        // The refused reminder is now armed, and the grant was announced exactly once.
        assertEquals(1, reminderAlarms().size());
        assertEquals(1, granted.size());
    }

    @Test
    public void reminderTimeChangedOnTheSameReminderIsRearmedForTheNewTime() throws Exception {
        long noteId = addNote("Meeting", "room 4");
        addReminder(noteId, System.currentTimeMillis() + HOUR);
        // The editor is opened on the note and passed to NoteUpdater below.
        EditNoteActivity editor = Robolectric.buildActivity(EditNoteActivity.class,
                new Intent(context, EditNoteActivity.class).putExtra("NoteId", noteId)).setup().get();
        flushBackground();

        // The note written back with its stored reminder at a new time, as NoteUpdater writes an
        // edited (or synced) note.
        Note note = repo.getNoteDetail(noteId);
        long later = System.currentTimeMillis() + 5 * HOUR;
        note.getReminder().setDate(later);
        // The save must report true, and the reminder must then have one alarm at the new time,
        // replacing the old one rather than adding a second.
        assertTrue(new NoteUpdater(editor, note).save());

        List<ScheduledAlarm> armed = reminderAlarms();
        assertEquals(1, armed.size());
        assertEquals(later, armed.get(0).triggerAtTime);
    }

    @Test
    public void deletedReminderCancelsItsAlarmAndItsNotification() throws Exception {
        long noteId = addNote("Call mum", "sunday");
        addReminder(noteId, System.currentTimeMillis() + HOUR);
        fire(reminderAlarms().get(0));
        assertEquals(1, notifications.size());

        ViewNoteActivity viewer = Robolectric.buildActivity(ViewNoteActivity.class,
                new Intent(context, ViewNoteActivity.class).putExtra("NoteId", noteId).putExtra("NoteIds", new long[]{noteId}))
                .setup().get();
        // Deleting the reminder removes both its scheduled alarm and the notification that firing
        // posted.
        assertTrue(new DeleteReminderTask(viewer, noteId).execute());

        assertEquals(0, reminderAlarms().size());
        assertEquals(0, notifications.size());
    }

    @Test
    public void reminderRestartedAfterItFiredAndWasDoneIsArmedAgain() throws Exception {
        long noteId = addNote("Water plants", "balcony");
        long time = System.currentTimeMillis() + HOUR;
        addReminder(noteId, time);
        // Fired through the shadow alarm manager this time; the idle and flush let the receiver
        // post its notification, after which no reminder alarm is left.
        alarms.fireAlarm(reminderAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        flushBackground();
        assertEquals(0, reminderAlarms().size());
        Notification notification = notifications.getAllNotifications().get(0);
        // Pressing Done marks the reminder as fired.
        new IntentReceiver().onReceive(context, shadowOf(notification.actions[0].actionIntent).getSavedIntent());

        // The viewer's "restart reminder".
        new ReminderDoneHandler(context, noteId, false).process(false);

        // Restarting clears the fired mark and re-arms exactly one alarm at the original time.
        assertFalse(repo.getNoteById(noteId).hasFired());
        assertEquals(1, reminderAlarms().size());
        assertEquals(time, reminderAlarms().get(0).triggerAtTime);
    }
}
