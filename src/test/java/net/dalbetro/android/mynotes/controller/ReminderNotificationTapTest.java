/*
 * Checks what a tap on a posted reminder notification does. `remind` stores a note and a reminder,
 * posts the reminder's notification and returns it. `tap` replays the notification's content
 * intent into LaunchActivity, which must finish and hand over to the next activity. With no lock,
 * that activity is ViewNoteActivity showing the note's body. With a Pin lock, it is
 * ViewNoteActivity, which then starts LoginActivity. `setUp` resets lock-related singleton and
 * static fields through reflection, because the tests depend on them.
 */
package net.dalbetro.android.mynotes.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import app.about.AppPreferences;
import app.about.NotificationScheduler;
import app.core.AppManager;
import app.core.LockType;
import app.notes.Note;
import app.notes.Reminder;
import notes.db.NotesRepository;

import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.login.LoginActivity;
import net.dalbetro.android.mynotes.controller.note.ViewNoteActivity;

/** A tap on the reminder notification: LaunchActivity, then the note in the viewer. */
@RunWith(RobolectricTestRunner.class)
public class ReminderNotificationTapTest {
    private Application context;
    private NotesRepository repo;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Lets the alarm manager shadow report exact alarms as allowed, so any scheduling code
        // that checks this sees permission.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        AppManager.getInstance().initialize(context);
        // A fresh process: the lock state of the AppManager singleton starts over.
        ReflectionHelpers.setField(AppManager.getInstance(), "needsAuth", true);
        ReflectionHelpers.setField(AppManager.getInstance(), "lastActivityTime", -1L);
        // This is a static field of AppPreferences, so it is reset on its own and not with the
        // AppManager instance fields above.
        ReflectionHelpers.setStaticField(AppPreferences.class, "lastTouchTime", null);
        repo = AppManager.getInstance().getSettings();
    }

    /** The notification the alarm posts for a note with a reminder, and the note id. */
    private Notification remind(String title, String content) {
        Note note = new Note();
        note.setTitle(title);
        note.setContent(content);
        // The returned row id is the one handed to the reminder next.
        long noteId = repo.insertNoteRow(note);
        Reminder reminder = new Reminder();
        // The note id goes into the reminder through setRepeatInterval; the tests later expect the
        // viewer to show this very note's content.
        reminder.setRepeatInterval(noteId);
        // 3600000 ms is one hour, so the reminder date lies in the future; the notification is
        // posted directly below rather than by waiting for the alarm.
        reminder.setDate(System.currentTimeMillis() + 3600000L);
        repo.insertNote(reminder);
        assertTrue(NotificationScheduler.showReminderNotification(context, reminder.getId()));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Robolectric gives each test a new notification manager, so the first posted notification
        // is the one just shown.
        return shadowOf(manager).getAllNotifications().get(0);
    }

    /** Starts LaunchActivity with the notification's own intent; returns what it starts next. */
    private Intent tap(Notification notification) {
        // getSavedIntent unwraps the intent held inside the PendingIntent, so the activity is
        // started exactly as a tap would start it.
        Intent tapIntent = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivity());
        assertEquals(LaunchActivity.class.getName(), tapIntent.getComponent().getClassName());
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, tapIntent).setup().get();
        // LaunchActivity only dispatches: it must already be finishing after setup.
        assertTrue(launch.isFinishing());
        // Consumes the recorded start; a second call would return null.
        return shadowOf(launch).getNextStartedActivity();
    }

    private static String shownBody(ViewNoteActivity viewer) {
        // Runs queued main-thread work so fragment transactions are committed and their views
        // exist before the search.
        ShadowLooper.idleMainLooper();
        // The first fragment whose view holds textBody is taken as the note page.
        for (Fragment f : viewer.getFragmentManager().getFragments()) {
            if (f.getView() != null && f.getView().findViewById(R.id.textBody) != null) {
                return ((TextView) f.getView().findViewById(R.id.textBody)).getText().toString();
            }
        }
        throw new AssertionError("no note page");
    }

    @Test
    public void tapOpensTheNoteInTheViewer() {
        Intent next = tap(remind("Vet", "bring the card"));
        assertEquals(ViewNoteActivity.class.getName(), next.getComponent().getClassName());

        ViewNoteActivity viewer = Robolectric.buildActivity(ViewNoteActivity.class, next).setup().visible().get();
        assertEquals("bring the card", shownBody(viewer));
        // No login screen or other activity follows, because no lock was set in this test.
        assertTrue(shadowOf(viewer).getNextStartedActivity() == null);
    }

    @Test
    public void withAnAppLockTheLoginScreenComesFirst() {
        // A Pin lock, with needsAuth left true by setUp, should send the viewer to LoginActivity
        // before the note shows.
        repo.setLockType(LockType.Pin);
        repo.setNoteTemplate("1234");
        Intent next = tap(remind("Bank", "pay the bill"));

        ViewNoteActivity viewer = Robolectric.buildActivity(ViewNoteActivity.class, next).setup().get();
        Intent login = shadowOf(viewer).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }
}
