/*
 * Drives the note list, viewer and editor under Robolectric to check the rules behind them: asking
 * for exact-alarm permission before the reminder dialog, leaving the editor with no change,
 * ignoring a double tap, limiting text length, and handling notes deleted while the viewer is
 * open. Notes are seeded and screens opened through the NoteFlow helpers, while repeat and
 * doubleTap build the input. Preferences are static and outlive a test, so a test that changes one
 * sets it back at its end.
 */
package net.dalbetro.android.mynotes.controller.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.about.AppPreferences;
import app.core.LaunchType;
import app.core.NavigationItem;
import app.core.NoteLimit;
import app.notes.Note;
import notes.db.NotesRepository;
import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.MainActivity;

/** The rules the note screens rest on: refusals, no-change exits, limits. */
@RunWith(RobolectricTestRunner.class)
public class NoteRulesTest {

    /**
     * Builds a string of n 'x' characters so that a text length can be checked exactly.
     */
    private static String repeat(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append('x');
        return sb.toString();
    }

    /**
     * Feeds a double tap straight into the view's touch dispatch as two down/up pairs at the same
     * point. Each up comes 50 ms after its down, and the second down comes 150 ms after the first,
     * inside the platform's double-tap timeout. The main looper is idled afterwards so that any
     * activity the gesture starts is queued before the caller checks.
     */
    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, 20, 20, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void withoutExactAlarmsTheReminderAsksForThePermissionThenOpensTheDialog() {
        // With exact alarms denied, the menu item must not open the reminder dialog but must first
        // ask for the permission.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        NotesRepository repo = NoteFlow.repo();
        long[] ids = NoteFlow.seed(repo, 1);
        ViewNoteActivity viewer = NoteFlow.openNote(NoteFlow.startList(), ids[0]);

        shadowOf(viewer).clickMenuItem(R.id.action_set_reminder);
        ShadowLooper.idleMainLooper();
        // No fragment tagged noteReminder exists yet, because the ask dialog comes first.
        assertNull(viewer.getFragmentManager().findFragmentByTag("noteReminder"));
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button leads to the system screen that grants exact alarms.
        Intent settings = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());

        // The permission is granted before the result is handed back, so the returning result
        // finds alarms allowed and opens the reminder dialog.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(viewer).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertNotNull(viewer.getFragmentManager().findFragmentByTag("noteReminder"));
    }

    @Test
    public void leavingTheEditorUnchangedWritesNothingAndReturnsCanceled() {
        NotesRepository repo = NoteFlow.repo();
        long[] ids = NoteFlow.seed(repo, 1);
        // Records the stored update time before editing, to show afterwards that nothing was
        // written.
        long updated = repo.getNoteDetail(ids[0]).getDateUpdated().getTimeInMillis();
        ViewNoteActivity viewer = NoteFlow.openNote(NoteFlow.startList(), ids[0]);
        shadowOf(viewer).clickMenuItem(R.id.action_edit_note);
        EditNoteActivity editor = NoteFlow.startOver(viewer, EditNoteActivity.class);

        // Going back with no change must end the editor with RESULT_CANCELED and leave the note's
        // update time as it was.
        editor.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertEquals(updated, repo.getNoteDetail(ids[0]).getDateUpdated().getTimeInMillis());
        NoteFlow.back(editor, viewer);
        assertEquals("body 0", NoteFlow.pageBody(viewer));
    }

    @Test
    public void doubleTapOpensNoEditorWhenTheSettingIsOffOrTheNoteIsInTrash() {
        NotesRepository repo = NoteFlow.repo();
        long[] ids = NoteFlow.seed(repo, 2);
        // First case: the double-tap setting is off.
        AppPreferences.setDoubleTapToEdit(false);
        ViewNoteActivity viewer = NoteFlow.openNote(NoteFlow.startList(), ids[0]);
        doubleTap(NoteFlow.page(viewer).findViewById(R.id.scrollView));
        assertNull(shadowOf(viewer).getNextStartedActivity());

        // Second case: the setting is on but the note is in Trash. The list is switched to Trash
        // so the trashed note can be opened from it, and it is switched back to Notes at the end.
        AppPreferences.setDoubleTapToEdit(true);
        Note trashed = repo.getNoteDetail(ids[1]);
        trashed.setTrashed(true);
        repo.updateNote(trashed);
        AppPreferences.setNavigationDrawerView(LaunchType.Default, NavigationItem.Trash);
        viewer = NoteFlow.openNote(NoteFlow.startList(), ids[1]);
        doubleTap(NoteFlow.page(viewer).findViewById(R.id.scrollView));
        assertNull(shadowOf(viewer).getNextStartedActivity());
        AppPreferences.setNavigationDrawerView(LaunchType.Default, NavigationItem.Notes);
    }

    @Test
    public void newNoteTextStopsAtTheLengthLimitButALongerStoredNoteKeepsItsText() {
        NotesRepository repo = NoteFlow.repo();
        // New text is limited to 20000 characters, and the stored note is 25000 long, above the
        // limit.
        AppPreferences.setNoteTextLengthLimit(NoteLimit.Limit_20000);
        Note longNote = new Note();
        longNote.setTitle("long");
        longNote.setContent(repeat(25000));
        long longId = repo.insertNoteRow(longNote);
        MainActivity main = NoteFlow.startList();

        main.findViewById(R.id.big_fab).performClick();
        EditNoteActivity editor = NoteFlow.startFromList(main, EditNoteActivity.class);
        EditText content = editor.findViewById(R.id.editTextContent);
        // Putting 25000 characters into a new note is cut down to 20000.
        content.setText(repeat(25000));
        assertEquals(20000, content.length());
        NoteFlow.returnToList(editor, Activity.RESULT_CANCELED);

        ViewNoteActivity viewer = NoteFlow.openNote(main, longId);
        shadowOf(viewer).clickMenuItem(R.id.action_edit_note);
        editor = NoteFlow.startOver(viewer, EditNoteActivity.class);
        content = editor.findViewById(R.id.editTextContent);
        // A stored note already over the limit opens with all 25000 characters, but appending one
        // more is refused and the length stays 25000.
        assertEquals(25000, content.length());
        content.append("y");
        assertEquals(25000, content.length());
        // Puts the limit back to 100000 for later tests.
        AppPreferences.setNoteTextLengthLimit(NoteLimit.Limit_100000);
    }

    @Test
    public void aNoteDeletedElsewhereIsDroppedFromThePagerAndTheLastOneClosesIt() {
        NotesRepository repo = NoteFlow.repo();
        long[] ids = NoteFlow.seed(repo, 3);
        ViewNoteActivity viewer = NoteFlow.openNote(NoteFlow.startList(), ids[0]);
        // ids[1] is deleted from the repository while the viewer shows ids[0].
        repo.deleteNotes(new long[] { ids[1] });

        androidx.viewpager.widget.ViewPager pager = viewer.findViewById(R.id.notesPager);
        // Page 1 now holds the third note and the adapter counts two pages, so the deleted note
        // was dropped from the pager.
        pager.setCurrentItem(1, false);
        assertEquals("body 2", NoteFlow.pageBody(viewer));
        assertEquals(2, pager.getAdapter().getCount());

        // Removing the remaining two notes empties the pager, and after the page change and an
        // idle loop the viewer finishes.
        repo.deleteNotes(new long[] { ids[0], ids[2] });
        pager.setCurrentItem(0, false);
        ShadowLooper.idleMainLooper();
        org.junit.Assert.assertTrue(viewer.isFinishing());
    }
}
