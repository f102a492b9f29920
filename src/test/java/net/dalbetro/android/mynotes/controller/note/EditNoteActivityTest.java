/*
 * Robolectric tests of the note editor, reached the way a user reaches it: from the viewer by
 * double tap or menu, and from the list's new-note button. They check saving on back, skipping an
 * empty new note, and the editor's folder, lock, reminder and autosave actions. Each test seeds
 * notes through NoteFlow, starts the list and moves between screens with NoteFlow's helpers, which
 * keep lifecycle calls and results in the order a device would. Saved state is checked in the
 * repository, not only on screen. Where the screen gives no handle, namely the reminder's quick
 * menu and the autosave timer and runnable, fields are read by reflection.
 */
package net.dalbetro.android.mynotes.controller.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

import app.notes.Folder;
import app.notes.Note;
import notes.db.NotesRepository;
import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class EditNoteActivityTest {

    /**
     * setText goes through the field's text watchers as typing would, which is what starts the
     * autosave timer in the last test.
     */
    private static void type(Activity editor, int viewId, String text) {
        EditText view = editor.findViewById(viewId);
        view.setText(text);
    }

    /**
     * Sends two down/up pairs at the same point, 150 ms apart, which is inside the platform's
     * double-tap timeout, so a gesture detector reads them as a double tap; idling then runs
     * whatever the tap posted.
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
    public void editActionAndDoubleTapOpenTheEditorSavedTextShowsInTheViewer() {
        NotesRepository repo = NoteFlow.repo();
        long[] ids = NoteFlow.seed(repo, 2);
        MainActivity main = NoteFlow.startList();
        ViewNoteActivity viewer = NoteFlow.openNote(main, ids[0]);

        doubleTap(NoteFlow.page(viewer).findViewById(R.id.scrollView));
        // With double tap to edit switched on in NoteFlow.repo, the tap should start the editor
        // for the shown note, and its id rides in the NoteId extra.
        Intent byTap = shadowOf(viewer).getNextStartedActivity();
        assertNotNull(byTap);
        assertEquals(EditNoteActivity.class.getName(), byTap.getComponent().getClassName());
        assertEquals(ids[0], byTap.getLongExtra("NoteId", -1));
        // The editor started by the tap is not built; a canceled result goes back to the viewer as
        // if that editor had closed at once, before the menu path is tried.
        shadowOf(viewer).receiveResult(byTap, Activity.RESULT_CANCELED, null);

        shadowOf(viewer).clickMenuItem(R.id.action_edit_note);
        // startOver pauses the viewer and records the request so that back can return the editor's
        // result to it.
        EditNoteActivity editor = NoteFlow.startOver(viewer, EditNoteActivity.class);
        assertEquals("title 0", ((TextView) editor.findViewById(R.id.editTextTitle)).getText().toString());
        assertEquals("body 0", ((TextView) editor.findViewById(R.id.editTextContent)).getText().toString());
        type(editor, R.id.editTextTitle, "new title");
        type(editor, R.id.editTextContent, "new body");
        // Leaving with back is what saves: the result turns to OK and the repository holds the new
        // text before the viewer comes back.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Note saved = repo.getNoteDetail(ids[0]);
        assertEquals("new title", saved.getTitle());
        assertEquals("new body", saved.getContent());

        // Delivers the editor's result and resumes the viewer, whose current page must then show
        // the saved title and body.
        NoteFlow.back(editor, viewer);
        assertEquals("new body", NoteFlow.pageBody(viewer));
        assertEquals("new title", ((TextView) NoteFlow.page(viewer).findViewById(R.id.textTitle)).getText().toString());
    }

    @Test
    public void newNoteButtonOpensEmptyEditorTypedNoteIsSavedFirstInListEmptyOneIsNot() {
        NotesRepository repo = NoteFlow.repo();
        long[] ids = NoteFlow.seed(repo, 2);
        MainActivity main = NoteFlow.startList();

        // The list's big floating button asks for an empty editor.
        main.findViewById(R.id.big_fab).performClick();
        EditNoteActivity editor = NoteFlow.startFromList(main, EditNoteActivity.class);
        assertEquals("", ((TextView) editor.findViewById(R.id.editTextTitle)).getText().toString());
        assertEquals("", ((TextView) editor.findViewById(R.id.editTextContent)).getText().toString());
        type(editor, R.id.editTextTitle, "shopping");
        type(editor, R.id.editTextContent, "milk, bread");
        editor.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The OK result is delivered to the list, which resumes and reloads its rows.
        NoteFlow.returnToList(editor, Activity.RESULT_OK);
        List<Long> rows = NoteFlow.rowIds(main);
        // Two seeded notes plus the new one; the list sorts by creation date with the newest
        // first, and the seeds were created one and two days back, so the new note created now
        // comes first.
        assertEquals(3, rows.size());
        Note first = repo.getNoteDetail(rows.get(0));
        assertEquals("shopping", first.getTitle());
        assertEquals("milk, bread", first.getContent());

        // an empty note is not saved
        main.findViewById(R.id.big_fab).performClick();
        editor = NoteFlow.startFromList(main, EditNoteActivity.class);
        // Backing out of an untouched new editor gives RESULT_CANCELED, and the count below stays
        // at 3.
        editor.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        NoteFlow.returnToList(editor, Activity.RESULT_CANCELED);
        assertEquals(3, NoteFlow.rowIds(main).size());
    }

    @Test
    public void editorMenuFolderReminderLockAndAutosave() throws Exception {
        // The reminder schedules an exact alarm, which the shadow alarm manager has to allow.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        NotesRepository repo = NoteFlow.repo();
        long[] ids = NoteFlow.seed(repo, 1);
        Folder home = new Folder();
        home.setName("Home");
        // The folder exists before the editor opens, so the picker lists it.
        long homeId = repo.insertFolder(home);
        MainActivity main = NoteFlow.startList();
        ViewNoteActivity viewer = NoteFlow.openNote(main, ids[0]);
        shadowOf(viewer).clickMenuItem(R.id.action_edit_note);
        EditNoteActivity editor = NoteFlow.startOver(viewer, EditNoteActivity.class);

        // folder from the menu
        shadowOf(editor).clickMenuItem(R.id.action_folder);
        ShadowLooper.idleMainLooper();
        DialogFragment picker = (DialogFragment) editor.getFragmentManager().findFragmentByTag("noteFolder");
        ListView folders = picker.getDialog().findViewById(android.R.id.list);
        // The picker's order is not fixed, so the position is found by item id; if Home were
        // missing, pos would stay -1 and getView would fail.
        int pos = -1;
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            if (folders.getAdapter().getItemId(i) == homeId) pos = i;
        }
        // performItemClick passes the row view, position and id just as a tap would.
        folders.performItemClick(folders.getAdapter().getView(pos, null, folders), pos, homeId);
        ShadowLooper.idleMainLooper();
        assertEquals("Home", ((TextView) editor.findViewById(R.id.textViewFolder)).getText().toString());

        // lock
        assertTrue(NoteFlow.menuVisible(editor, R.id.action_lock));
        shadowOf(editor).clickMenuItem(R.id.action_lock);
        ShadowLooper.idleMainLooper();
        assertTrue(NoteFlow.menuVisible(editor, R.id.action_unlock));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.imageViewLock).getVisibility());

        // reminder from the menu: saved at once, with the folder and lock so far
        shadowOf(editor).clickMenuItem(R.id.action_set_reminder);
        ShadowLooper.idleMainLooper();
        DialogFragment reminder = (DialogFragment) editor.getFragmentManager().findFragmentByTag("noteReminder");
        // Tapping the date opens a quick-pick popup that the fragment keeps only in its private
        // quickMenu field.
        reminder.getDialog().findViewById(R.id.layoutReminderDate).performClick();
        Field f = ReminderDialogFragment.class.getDeclaredField("quickMenu");
        f.setAccessible(true);
        PopupMenu quick = (PopupMenu) f.get(reminder);
        // Picks the tomorrow item, then closes the popup before confirming the dialog.
        quick.getMenu().performIdentifierAction(R.id.menuReminderMorrow, 0);
        quick.dismiss();
        ((AlertDialog) reminder.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Note note = repo.getNoteDetail(ids[0]);
        assertNotNull(note.getReminder());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Only the day of the year is compared, so the time of day the item chooses does not
        // matter.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), note.getReminder().getDate().get(Calendar.DAY_OF_YEAR));
        // Setting the reminder saved the note as it stood, so the folder chosen earlier is stored
        // too, and the lock is read back through isStarred.
        assertEquals(homeId, note.getFolder().getId());
        assertTrue(note.isStarred());
        assertTrue(NoteFlow.menuVisible(editor, R.id.action_remove_reminder));

        // unlock, then autosave writes the text without leaving the editor
        shadowOf(editor).clickMenuItem(R.id.action_unlock);
        type(editor, R.id.editTextContent, "typed on");
        // A non-null timer shows that typing scheduled an autosave; the stored runnable is then
        // run directly rather than waiting for the timer.
        Field timer = NoteEditorFragment.class.getDeclaredField("autoSaveTimer");
        timer.setAccessible(true);
        NoteEditorFragment fragment = (NoteEditorFragment) editor.getFragmentManager().findFragmentByTag("noteEditor");
        assertNotNull(timer.get(fragment));
        Field save = NoteEditorFragment.class.getDeclaredField("autoSaveRunnable");
        save.setAccessible(true);
        ((Runnable) save.get(fragment)).run();
        note = repo.getNoteDetail(ids[0]);
        assertEquals("typed on", note.getContent());
        // The unlock done before typing is saved with the text, and the editor stays open after
        // the autosave.
        assertFalse(note.isStarred());
        assertFalse(editor.isFinishing());
    }
}
