/*
 * Drives the tag management screen through Robolectric against the app's real repository. Tags and
 * tagged notes are written straight through the repository, and the activity is started from an
 * explicit intent. Each step is checked by rebuilding the list rows from the adapter, and dialogs
 * are found by fragment tag and driven through their buttons. List reloads and dialogs appear
 * asynchronously, so every check goes through waitFor, which keeps idling the main looper until
 * the expected state shows or 300 rounds of 10 ms sleeps have passed.
 */
package net.dalbetro.android.mynotes.controller.taglist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.AppManager;
import app.notes.Note;
import app.notes.Tag;
import net.dalbetro.android.mynotes.R;
import notes.db.NotesRepository;

/** ManageTagsActivity: nothing in the app starts it, so it is started as the host would (it is in the manifest). */
@RunWith(RobolectricTestRunner.class)
public class ManageTagsActivityTest {

    private NotesRepository repo;
    private Context context;
    /**
     * Id of the note tag() inserted last, so a test can look that note up again after its tag is
     * gone.
     */
    private long lastNoteId;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Initialization comes before getSettings, which returns the repository whose contents the
        // screen lists; the tests both write through it and read it back.
        AppManager.getInstance().initialize(context);
        repo = AppManager.getInstance().getSettings();
    }

    /**
     * Inserts the tag, then `notes` notes tagged with it and titled from its name. For example,
     * tag("urgent", 2) adds notes "urgent0" and "urgent1", so its row should read "urgent 2".
     */
    private Tag tag(String name, int notes) {
        Tag tag = new Tag();
        tag.setName(name);
        repo.insertTag(tag);
        for (int i = 0; i < notes; i++) {
            Note note = new Note();
            note.setTitle(name + i);
            Set<Tag> tags = new HashSet<>();
            tags.add(tag);
            note.setTags(tags);
            lastNoteId = repo.insertNoteRow(note);
        }
        return tag;
    }

    /**
     * Starts the screen from an explicit intent naming the class. The assert fails the test if the
     * package manager cannot resolve that intent, that is, if the activity is not declared.
     * setup() then runs the activity through create, start and resume.
     */
    private ManageTagsActivity start() {
        Intent intent = new Intent().setClassName(context, ManageTagsActivity.class.getName());
        assertNotNull("declared in the manifest", intent.resolveActivity(context.getPackageManager()));
        return Robolectric.buildActivity(ManageTagsActivity.class, intent).setup().get();
    }

    /**
     * Each of up to 300 rounds idles the main looper so posted UI work runs, checks the condition,
     * then sleeps 10 ms to let background work progress. If the condition never holds, it fails
     * and names `what`.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out: " + what);
    }

    /**
     * Reads each row straight from the adapter, building its view with no recycled view, and joins
     * the name and count texts with a space, e.g. "later 1".
     */
    private static List<String> rows(ManageTagsActivity a) {
        List<String> rows = new ArrayList<>();
        ListView lv = a.findViewById(android.R.id.list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            rows.add(((TextView) row.findViewById(R.id.name_text)).getText() + " "
                    + ((TextView) row.findViewById(R.id.count_text)).getText());
        }
        return rows;
    }

    /**
     * The timeout message from waitFor does not include the actual rows, so on failure
     * assertEquals runs once more to report expected against actual.
     */
    private static void waitForRows(ManageTagsActivity a, List<String> expected) throws Exception {
        try {
            waitFor("rows " + expected, () -> rows(a).equals(expected));
        } catch (AssertionError e) {
            assertEquals(expected, rows(a));
        }
    }

    /**
     * Finds a row by its exact name text, because the list order shifts when tags are added or
     * renamed; throws if no row has that name.
     */
    private static View rowOf(ManageTagsActivity a, String name) {
        ListView lv = a.findViewById(android.R.id.list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            if (name.equals(((TextView) row.findViewById(R.id.name_text)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Waits until the fragment with this tag exists and its dialog is showing before returning it,
     * because the dialog is shown only after the triggering click returns.
     */
    private static AlertDialog dialog(ManageTagsActivity a, String tag) throws Exception {
        waitFor("dialog " + tag, () -> {
            DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        });
        return (AlertDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Returns the dialog so a caller can check that it stayed open after a refused name; the idle
     * after the click runs whatever the button handler posted.
     */
    private static AlertDialog typeAndOk(ManageTagsActivity a, String tag, String name) throws Exception {
        AlertDialog d = dialog(a, tag);
        ((EditText) d.findViewById(R.id.name_edit_text)).setText(name);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    @Test
    public void listsAddsRenamesAndDeletesTags() throws Exception {
        tag("urgent", 2);
        tag("later", 1);
        ManageTagsActivity a = start();
        // Rows come sorted by name, each showing how many notes carry the tag.
        waitForRows(a, List.of("later 1", "urgent 2"));

        // A new tag has no notes, so "ideas" shows a count of 0 and takes its place in name order.
        shadowOf(a).clickMenuItem(R.id.menuItem_newTag);
        typeAndOk(a, "newtag", "ideas");
        waitForRows(a, List.of("ideas 0", "later 1", "urgent 2"));

        // A click on the row body opens the rename dialog; a click on the thumbnail opens the
        // delete dialog.
        rowOf(a, "ideas").findViewById(R.id.row).performClick();
        typeAndOk(a, "renametag", "books");
        waitForRows(a, List.of("books 0", "later 1", "urgent 2"));

        rowOf(a, "later").findViewById(R.id.thumbnail).performClick();
        dialog(a, "delete").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForRows(a, List.of("books 0", "urgent 2"));
        // Only "books" and "urgent" remain, in the repository as well as on screen.
        assertEquals(2, repo.listTags(false).size());
    }

    /** An empty or taken name keeps the dialog open with its error; a tag may keep its own name. */
    @Test
    public void emptyAndDuplicateTagNamesAreRefused() throws Exception {
        tag("urgent", 0);
        tag("later", 0);
        ManageTagsActivity a = start();
        waitForRows(a, List.of("later 0", "urgent 0"));

        shadowOf(a).clickMenuItem(R.id.menuItem_newTag);
        // A name of two blanks is refused as empty, so names are checked after trimming; " urgent
        // " is then refused as a duplicate of "urgent".
        AlertDialog d = typeAndOk(a, "newtag", "  ");
        EditText name = d.findViewById(R.id.name_edit_text);
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.error_empty_tag_name), String.valueOf(name.getError()));
        // The same dialog stays open, so the field fetched above now shows the new error.
        typeAndOk(a, "newtag", " urgent ");
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.error_duplicate_tag_name), String.valueOf(name.getError()));
        // Cancel closes the new-tag dialog without adding anything.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        rowOf(a, "later").findViewById(R.id.row).performClick();
        d = typeAndOk(a, "renametag", "urgent");
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.error_duplicate_tag_name),
                String.valueOf(((EditText) d.findViewById(R.id.name_edit_text)).getError()));
        ((EditText) d.findViewById(R.id.name_edit_text)).setText("later");
        // Renaming a tag to its own name is accepted and closes the dialog, leaving two tags.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
        assertEquals(2, repo.listTags(false).size());
        waitForRows(a, List.of("later 0", "urgent 0"));
    }

    /** A deleted tag's notes stay, without the tag; a tag that sync adds shows once sync reports its data changed. */
    @Test
    public void deletingKeepsTheNotesAndSyncDataChangedReloads() throws Exception {
        tag("urgent", 1);
        // Saved right away, before any later tag() call replaces it.
        long noteId = lastNoteId;
        ManageTagsActivity a = start();
        waitForRows(a, List.of("urgent 1"));

        rowOf(a, "urgent").findViewById(R.id.thumbnail).performClick();
        dialog(a, "delete").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting removes the tag's row and strips the tag from its note, but the note itself
        // stays stored.
        waitForRows(a, List.of());
        Note note = repo.getNoteDetail(noteId);
        assertNotNull(note);
        assertTrue(note.getTags().isEmpty());

        // Written behind the open screen's back, this tag shows up only after the
        // sync-data-changed broadcast makes the screen reload.
        tag("later", 0);
        app.about.BroadcastSender.sendSyncDataChanged(a);
        waitForRows(a, List.of("later 0"));
    }
}
