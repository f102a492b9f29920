/*
 * Walks one note's reminder through its life in the viewer: set, edited with a refused past time,
 * marked done, restarted and deleted. After each step it checks the stored Reminder and the page.
 * The helpers drive the reminder dialog as a user would, through the date row's quick menu, the
 * time picker, the OK button and the options list. Each helper idles the main looper, because the
 * dialogs are fragments whose transactions and clicks take effect only once queued work runs.
 */
package net.dalbetro.android.mynotes.controller.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;

import app.notes.Reminder;
import notes.db.NotesRepository;
import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ViewNoteReminderTest {

    /** The reminder dialog on screen. */
    private static DialogFragment reminderDialog(ViewNoteActivity viewer) {
        // Idles first so that the pending fragment transaction has added the dialog before it is
        // looked up.
        ShadowLooper.idleMainLooper();
        DialogFragment f = (DialogFragment) viewer.getFragmentManager().findFragmentByTag("noteReminder");
        assertNotNull(f);
        return f;
    }

    /** Taps the date row and picks a quick choice from its menu. */
    private static void quickPick(DialogFragment dialog, int itemId) throws Exception {
        dialog.getDialog().findViewById(R.id.layoutReminderDate).performClick();
        // The quick menu is a PopupMenu held in the private quickMenu field of
        // ReminderDialogFragment, so reflection is used to reach it. performIdentifierAction
        // returns true only if the item was handled.
        Field f = ReminderDialogFragment.class.getDeclaredField("quickMenu");
        f.setAccessible(true);
        PopupMenu menu = (PopupMenu) f.get(dialog);
        assertTrue(menu.getMenu().performIdentifierAction(itemId, 0));
        menu.dismiss();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the time row and sets the time in the time picker. */
    private static void pickTime(ViewNoteActivity viewer, DialogFragment dialog, int hour, int minute) {
        dialog.getDialog().findViewById(R.id.layoutReminderTime).performClick();
        ShadowLooper.idleMainLooper();
        // The time row opens a separate dialog fragment tagged timePicker, and its positive button
        // commits the chosen time.
        DialogFragment picker = (DialogFragment) viewer.getFragmentManager().findFragmentByTag("timePicker");
        TimePickerDialog tp = (TimePickerDialog) picker.getDialog();
        tp.updateTime(hour, minute);
        tp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void ok(DialogFragment dialog) {
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Opens the reminder options list and taps an item by position. The test uses 0 for done or
     * restart, 1 for edit and 2 for delete.
     */
    private static void reminderOption(ViewNoteActivity viewer, int index) {
        shadowOf(viewer).clickMenuItem(R.id.action_reminder_options);
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void setQuickPickEditDoneRestartDeleteAndPastTimeRefused() throws Exception {
        // Exact alarms are allowed, so the menu opens the reminder dialog directly with no
        // permission step.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        NotesRepository repo = NoteFlow.repo();
        long[] ids = NoteFlow.seed(repo, 2);
        MainActivity main = NoteFlow.startList();
        ViewNoteActivity viewer = NoteFlow.openNote(main, ids[0]);

        // set: tomorrow, 10:30
        assertTrue(NoteFlow.menuVisible(viewer, R.id.action_set_reminder));
        shadowOf(viewer).clickMenuItem(R.id.action_set_reminder);
        DialogFragment dialog = reminderDialog(viewer);
        quickPick(dialog, R.id.menuReminderMorrow);
        pickTime(viewer, dialog, 10, 30);
        ok(dialog);
        Reminder r = repo.getNoteDetail(ids[0]).getReminder();
        assertNotNull(r);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Only day of year, hour and minute are compared, so seconds and the time of the run do
        // not matter.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), r.getDate().get(Calendar.DAY_OF_YEAR));
        assertEquals(10, r.getDate().get(Calendar.HOUR_OF_DAY));
        assertEquals(30, r.getDate().get(Calendar.MINUTE));
        assertFalse(r.hasFired());
        assertTrue(NoteFlow.menuVisible(viewer, R.id.action_reminder_options));
        assertEquals(View.VISIBLE, NoteFlow.page(viewer).findViewById(R.id.layoutViewNoteReminder).getVisibility());

        // edit: a time already past today is refused with the code's message, the dialog stays
        reminderOption(viewer, 1);
        dialog = reminderDialog(viewer);
        quickPick(dialog, R.id.menuReminderToday);
        // Today at 00:00 is already in the past for a run at any later time of day.
        pickTime(viewer, dialog, 0, 0);
        ok(dialog);
        assertEquals(viewer.getString(R.string.reminderPastValidationMessage), ShadowToast.getTextOfLatestToast());
        assertEquals("a short toast", Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        // After the refusal the dialog is still added and the stored reminder keeps its 10 o'clock
        // hour.
        assertTrue(dialog.isAdded());
        assertEquals(10, repo.getNoteDetail(ids[0]).getReminder().getDate().get(Calendar.HOUR_OF_DAY));
        // ... and a later time is taken
        quickPick(dialog, R.id.menuReminderInAWeek);
        pickTime(viewer, dialog, 8, 15);
        ok(dialog);
        r = repo.getNoteDetail(ids[0]).getReminder();
        assertEquals(8, r.getDate().get(Calendar.HOUR_OF_DAY));
        assertEquals(15, r.getDate().get(Calendar.MINUTE));

        // done, restart, delete
        reminderOption(viewer, 0);
        assertTrue(repo.getNoteDetail(ids[0]).getReminder().hasFired());
        reminderOption(viewer, 0);
        assertFalse(repo.getNoteDetail(ids[0]).getReminder().hasFired());
        // Deleting removes the reminder, brings back the set-reminder item and hides the page's
        // reminder row.
        reminderOption(viewer, 2);
        assertNull(repo.getNoteDetail(ids[0]).getReminder());
        assertTrue(NoteFlow.menuVisible(viewer, R.id.action_set_reminder));
        assertEquals(View.GONE, NoteFlow.page(viewer).findViewById(R.id.layoutViewNoteReminder).getVisibility());
    }
}
