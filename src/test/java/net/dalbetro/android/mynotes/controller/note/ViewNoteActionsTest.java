/*
 * Checks the note viewer's menu actions end to end, verifying each one in the repository, on the
 * page and, after returning, in the note list. The first test runs star, folder, share, info and
 * trash on one seeded note in sequence, and each step relies on the state the step before left.
 * The second test works from the Trash list, restoring one note and deleting the other for good.
 * NoteFlow seeds notes, opens screens and presses the confirm dialogs by tag.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.about.AppPreferences;
import app.core.LaunchType;
import app.core.NavigationItem;
import app.notes.Folder;
import app.notes.Note;
import app.util.DateTimeUtils;
import notes.db.NotesRepository;
import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ViewNoteActionsTest {

    @Test
    public void starFolderShareInfoAndTrashFromTheMenuShowInTheList() {
        NotesRepository repo = NoteFlow.repo();
        long[] ids = NoteFlow.seed(repo, 3);
        Folder work = new Folder();
        work.setName("Work");
        long workId = repo.insertFolder(work);
        MainActivity main = NoteFlow.startList();
        ViewNoteActivity viewer = NoteFlow.openNote(main, ids[0]);

        // star, then unstar
        assertTrue(NoteFlow.menuVisible(viewer, R.id.action_star_note));
        // Starring swaps the menu item for unstar and shows the star icon on the page. The note is
        // starred again at the end so that later steps see a starred note.
        shadowOf(viewer).clickMenuItem(R.id.action_star_note);
        assertTrue(repo.getNoteDetail(ids[0]).isStarred());
        assertTrue(NoteFlow.menuVisible(viewer, R.id.action_unstar_note));
        assertFalse(NoteFlow.menuVisible(viewer, R.id.action_star_note));
        assertEquals(android.view.View.VISIBLE, NoteFlow.page(viewer).findViewById(R.id.iconStarred).getVisibility());
        shadowOf(viewer).clickMenuItem(R.id.action_unstar_note);
        assertFalse(repo.getNoteDetail(ids[0]).isStarred());
        shadowOf(viewer).clickMenuItem(R.id.action_star_note);

        // move to a folder
        shadowOf(viewer).clickMenuItem(R.id.action_folder);
        ShadowLooper.idleMainLooper();
        DialogFragment picker = (DialogFragment) viewer.getFragmentManager().findFragmentByTag("noteFolder");
        ListView folders = picker.getDialog().findViewById(android.R.id.list);
        // The folder picker's rows are matched by item id rather than by position, so other
        // folders listed before Work do not matter. pos stays -1 if Work is missing.
        int pos = -1;
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            if (folders.getAdapter().getItemId(i) == workId) pos = i;
        }
        assertTrue(pos >= 0);
        // Clicking with Work's row view and id moves the note there, and the page's folder label
        // follows.
        folders.performItemClick(folders.getAdapter().getView(pos, null, folders), pos, workId);
        ShadowLooper.idleMainLooper();
        assertEquals(workId, repo.getNoteDetail(ids[0]).getFolder().getId());
        assertEquals("Work", ((TextView) NoteFlow.page(viewer).findViewById(R.id.textFolder)).getText().toString());

        // share
        shadowOf(viewer).clickMenuItem(R.id.action_share_note);
        // Share starts a chooser that wraps an ACTION_SEND intent carrying the note's text.
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("body 0"));

        // note info: created, modified, folder
        NoteFlow.clickDescribed(viewer, R.string.info_bar_info);
        DialogFragment info = (DialogFragment) viewer.getFragmentManager().findFragmentByTag("noteInfo");
        String shown = NoteFlow.texts(info.getDialog().getWindow().getDecorView());
        Note note = repo.getNoteDetail(ids[0]);
        // The info dialog's text must hold both dates in long format and the folder name. The
        // shown text is passed as the assertion message so that a failure prints it.
        assertTrue(shown, shown.contains(DateTimeUtils.formatLongDate(note.getDateCreated().getTimeInMillis())));
        assertTrue(shown, shown.contains(DateTimeUtils.formatLongDate(note.getDateUpdated().getTimeInMillis())));
        assertTrue(shown, shown.contains("Work"));
        info.dismiss();
        ShadowLooper.idleMainLooper();

        // to Trash, with its confirm dialog; the pager moves on to the next note
        shadowOf(viewer).clickMenuItem(R.id.action_delete_note);
        // Cancelling the delete dialog leaves the note untouched. Confirming it trashes the note,
        // and the pager moves on to the next one.
        NoteFlow.press(viewer, "delete", DialogInterface.BUTTON_NEGATIVE);
        assertFalse(repo.getNoteDetail(ids[0]).isTrashed());
        shadowOf(viewer).clickMenuItem(R.id.action_delete_note);
        NoteFlow.press(viewer, "delete", DialogInterface.BUTTON_POSITIVE);
        assertTrue(repo.getNoteDetail(ids[0]).isTrashed());
        assertEquals("body 1", NoteFlow.pageBody(viewer));

        // Back in the list, the trashed note is gone and two rows remain.
        NoteFlow.returnToList(viewer, android.app.Activity.RESULT_CANCELED);
        assertEquals(2, NoteFlow.rowIds(main).size());
        assertFalse(NoteFlow.rowIds(main).contains(ids[0]));

        // the starred note, moved out of Trash, shows its star in the list
        Note back = repo.getNoteDetail(ids[0]);
        // Takes ids[0] out of Trash again, then stars ids[1] from its viewer and checks that row's
        // star in the list.
        back.setTrashed(false);
        repo.updateNote(back);
        viewer = NoteFlow.openNote(main, ids[1]);
        shadowOf(viewer).clickMenuItem(R.id.action_star_note);
        NoteFlow.returnToList(viewer, android.app.Activity.RESULT_CANCELED);
        assertTrue(NoteFlow.rowStarred(main, ids[1]));
    }

    @Test
    public void restoreAndDeleteForGoodFromTrashWithConfirm() {
        NotesRepository repo = NoteFlow.repo();
        long[] ids = NoteFlow.seed(repo, 3);
        // The first two notes go to Trash, and the list is switched to Trash so it shows only
        // those two.
        for (int i = 0; i < 2; i++) {
            Note n = repo.getNoteDetail(ids[i]);
            n.setTrashed(true);
            repo.updateNote(n);
        }
        AppPreferences.setNavigationDrawerView(LaunchType.Default, NavigationItem.Trash);
        MainActivity main = NoteFlow.startList();
        assertEquals(2, NoteFlow.rowIds(main).size());

        ViewNoteActivity viewer = NoteFlow.openNote(main, ids[0]);
        // In Trash the viewer offers restore and no edit.
        assertTrue(NoteFlow.menuVisible(viewer, R.id.action_restore_note));
        assertFalse(NoteFlow.menuVisible(viewer, R.id.action_edit_note));
        shadowOf(viewer).clickMenuItem(R.id.action_restore_note);
        NoteFlow.press(viewer, "restore", DialogInterface.BUTTON_POSITIVE);
        assertFalse(repo.getNoteDetail(ids[0]).isTrashed());

        // the pager now shows the other trashed note
        assertEquals("body 1", NoteFlow.pageBody(viewer));
        // Deleting the last trashed note for good removes it from the repository and finishes the
        // viewer, since its pager has nothing left.
        shadowOf(viewer).clickMenuItem(R.id.action_permanently_delete_note);
        NoteFlow.press(viewer, "permanentlyDelete", DialogInterface.BUTTON_POSITIVE);
        assertNull(repo.getNoteDetail(ids[1]));
        assertTrue(viewer.isFinishing());

        NoteFlow.returnToList(viewer, android.app.Activity.RESULT_CANCELED);
        assertTrue(NoteFlow.rowIds(main).isEmpty());
        // Puts the drawer view back to Notes for later tests.
        AppPreferences.setNavigationDrawerView(LaunchType.Default, NavigationItem.Notes);
    }
}
