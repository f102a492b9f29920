/*
 * Opens the note viewer for one new note with the extras the note list sets, opens the folder
 * picker from the Folder menu item, and creates a folder through the picker's neutral New folder
 * button. The picker must then list the new folder and still be showing. waitFor runs the main
 * looper and polls, because the dialogs and the folder list appear only after posted or background
 * work.
 */
package app.folders;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.AppManager;
import app.notes.Note;
import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.note.ViewNoteActivity;
import notes.db.NotesRepository;

/** The folder picker that the note viewer's Folder item opens, and its New folder button. */
@RunWith(RobolectricTestRunner.class)
public class FolderPickerDialogTest {

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of idling and a 10 ms sleep, about three seconds plus idle time, before
        // failing with the description.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out: " + what);
    }

    /**
     * Waits until the fragment with this tag exists and its dialog is showing, then returns that
     * dialog.
     */
    private static AlertDialog dialog(Activity a, String tag) throws Exception {
        waitFor("dialog " + tag, () -> {
            DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        });
        return (AlertDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built through the adapter and its title read, so rows that are not
            // laid out on screen are counted too.
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text_view_title)).getText().toString());
        }
        return names;
    }

    @Test
    public void newFolderButtonAddsAFolderThatThePickerShows() throws Exception {
        AppManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        NotesRepository repo = AppManager.getInstance().getSettings();
        Note note = new Note();
        note.setTitle("Trip");
        long id = repo.insertNoteRow(note);
        // The Intent the note list builds for a tapped row.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewNoteActivity.class)
                .putExtra("NoteId", id).putExtra("NoteIds", new long[] {id}).putExtra("SearchModeAllowed", true);
        // setup() runs the lifecycle to resumed; visible() also makes the window visible.
        ViewNoteActivity viewer = Robolectric.buildActivity(ViewNoteActivity.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(viewer).clickMenuItem(R.id.action_folder);
        AlertDialog picker = dialog(viewer, "noteFolder");
        ListView list = picker.findViewById(android.R.id.list);
        // Folders load after the picker shows, so the test waits for a nonempty list before
        // checking that Travel is absent.
        waitFor("folders loaded", () -> list.getAdapter().getCount() > 0);
        assertFalse(names(list).contains("Travel"));

        picker.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AlertDialog editor = dialog(viewer, "newFolder");
        ((EditText) editor.findViewById(R.id.folder_name_edit_text)).setText("Travel");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The same list object is polled, so the open picker must refresh its own adapter with the
        // new folder rather than be reopened.
        waitFor("Travel in the picker", () -> names(list).contains("Travel"));
        assertTrue(picker.isShowing());
    }
}
