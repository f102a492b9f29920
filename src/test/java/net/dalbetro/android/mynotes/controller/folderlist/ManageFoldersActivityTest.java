/*
 * Drives ManageFoldersActivity through the app's real entry path: LaunchActivity starts
 * MainActivity, the test stores its own folders and notes, and MainActivity.openFolders starts the
 * folder screen. Each test then clicks menu items, row buttons and dialog buttons, and polls the
 * rendered list until its rows match. Rows are read as "name count" strings and filtered to the
 * test's own names, so default folders from the first run are ignored. All tests share the
 * repository from the AppManager singleton, and setUp restores name sorting so the expected orders
 * are alphabetical.
 */
package net.dalbetro.android.mynotes.controller.folderlist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.about.AppPreferences;
import app.core.AppManager;
import app.core.NoteSortType;
import app.notes.Folder;
import app.notes.Note;
import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.LaunchActivity;
import net.dalbetro.android.mynotes.controller.MainActivity;
import notes.db.NotesRepository;

/** ManageFoldersActivity, reached from MainActivity's openFolders. */
@RunWith(RobolectricTestRunner.class)
public class ManageFoldersActivityTest {

    /**
     * Repository from AppManager.getSettings, used here to store folders and notes directly and to
     * read them back; set afresh in setUp.
     */
    private NotesRepository repo;

    @Before
    public void setUp() {
        AppManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        repo = AppManager.getInstance().getSettings();
        // The sort test switches this preference to NoteCount, so it is set back to Name before
        // each test.
        AppPreferences.setFolderSortBy(NoteSortType.Name);
    }

    /**
     * Inserts the folder, then the given number of notes in it, titled name plus index. For
     * example, folder("Recipes", 2) stores notes "Recipes0" and "Recipes1". Returns the folder so
     * a test can attach more notes to it.
     */
    private Folder folder(String name, int notes) {
        Folder folder = new Folder();
        folder.setName(name);
        repo.insertFolder(folder);
        for (int i = 0; i < notes; i++) {
            Note note = new Note();
            note.setTitle(name + i);
            note.setFolder(folder);
            repo.insertNoteRow(note);
        }
        return folder;
    }

    /** Names of the stored folders. */
    private List<String> storedNames() {
        List<String> names = new ArrayList<>();
        // listFolders yields untyped objects, so each is cast to Folder. The list includes the
        // first run's folders, so tests check contains or compare sizes rather than exact lists.
        for (Object f : repo.listFolders()) names.add(((Folder) f).getName());
        return names;
    }

    /**
     * Polls up to 300 times, idling the main looper before each check and sleeping 10 ms after a
     * miss, which gives background loads about 3 seconds. Then it fails with the label.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out: " + what);
    }

    /** Starts the app from the launcher (its first run adds default folders), then adds this test's data. */
    private ManageFoldersActivity openFromMain(Runnable data) throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LaunchActivity.class.getName());
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        // The intent LaunchActivity started is what builds MainActivity, so the test follows the
        // app's own hand-off.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(launch).getNextStartedActivity()).setup().get();
        // Idling first lets anything MainActivity posted during start-up run before the test's own
        // data is stored.
        shadowOf(Looper.getMainLooper()).idle();
        data.run();
        main.openFolders();
        // openFolders must start ManageFoldersActivity, and the screen under test is built from
        // that same intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ManageFoldersActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ManageFoldersActivity.class, next).setup().get();
    }

    private static ListView list(ManageFoldersActivity a) {
        return a.findViewById(android.R.id.list);
    }

    /**
     * Every name the tests create or rename to; rows() skips any other folder.
     */
    private static final List<String> MINE = List.of("Recipes", "Music", "Books", "Archive");

    /** "name count" per row of this test's folders (the first run adds its own), in list order. */
    static List<String> rows(ManageFoldersActivity a) {
        List<String> rows = new ArrayList<>();
        ListView lv = list(a);
        // Each row is built through the adapter's getView with no view to reuse, so its text
        // reflects the current data. For example, Recipes with two notes gives "Recipes 2".
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            String name = ((TextView) row.findViewById(R.id.folder_name)).getText().toString();
            if (MINE.contains(name)) rows.add(name + " " + ((TextView) row.findViewById(R.id.folder_note_count)).getText());
        }
        return rows;
    }

    private static View rowOf(ManageFoldersActivity a, String name) {
        ListView lv = list(a);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            if (name.equals(((TextView) row.findViewById(R.id.folder_name)).getText().toString())) return row;
        }
        // A missing row fails the test with the name that was looked for.
        throw new AssertionError("no row " + name);
    }

    static AlertDialog dialog(android.app.Activity a, String tag) throws Exception {
        // DialogFragment.show commits its transaction asynchronously, so the fragment and its
        // showing dialog are only there after the looper runs.
        waitFor("dialog " + tag, () -> {
            DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        });
        return (AlertDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Types a name into the folder editor and presses OK. */
    static AlertDialog typeAndOk(android.app.Activity a, String tag, String name) throws Exception {
        AlertDialog d = dialog(a, tag);
        ((EditText) d.findViewById(R.id.folder_name_edit_text)).setText(name);
        // The looper is idled after the click so the OK handling completes. The dialog is returned
        // so callers can check whether it stayed open.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    private static void waitForRows(ManageFoldersActivity a, List<String> expected) throws Exception {
        try {
            waitFor("rows " + expected, () -> rows(a).equals(expected));
        } catch (AssertionError e) {
            assertEquals(expected, rows(a));
        }
    }

    @Test
    public void listsAddsRenamesDeletesAndSortsFolders() throws Exception {
        ManageFoldersActivity a = openFromMain(() -> {
            folder("Recipes", 2);
            folder("Music", 1);
        });
        // With name sorting, Music comes before Recipes, and each count is the number of notes
        // stored in that folder.
        waitForRows(a, List.of("Music 1", "Recipes 2"));

        shadowOf(a).clickMenuItem(R.id.action_new_folder);
        typeAndOk(a, "newFolder", "Books");
        waitForRows(a, List.of("Books 0", "Music 1", "Recipes 2"));

        rowOf(a, "Books").findViewById(R.id.edit_button).performClick();
        typeAndOk(a, "editFolder", "Archive");
        waitForRows(a, List.of("Archive 0", "Music 1", "Recipes 2"));

        rowOf(a, "Music").findViewById(R.id.delete_button).performClick();
        dialog(a, "delete").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForRows(a, List.of("Archive 0", "Recipes 2"));
        assertFalse(storedNames().contains("Music"));

        shadowOf(a).clickMenuItem(R.id.action_sort);
        // The second item selects NoteCount, as asserted below, so Recipes with 2 notes moves
        // above Archive with 0. The first item goes back to name order.
        dialog(a, "sortBy").getListView().performItemClick(null, 1, 1);
        waitForRows(a, List.of("Recipes 2", "Archive 0"));
        assertEquals(NoteSortType.NoteCount, AppPreferences.getFolderSortBy());

        shadowOf(a).clickMenuItem(R.id.action_sort);
        dialog(a, "sortBy").getListView().performItemClick(null, 0, 0);
        waitForRows(a, List.of("Archive 0", "Recipes 2"));
    }

    /** The editor keeps the dialog open and shows its error for an empty or taken name; a folder may keep its own name. */
    @Test
    public void emptyAndDuplicateFolderNamesAreRefused() throws Exception {
        ManageFoldersActivity a = openFromMain(() -> {
            folder("Recipes", 0);
            folder("Music", 0);
        });
        waitForRows(a, List.of("Music 0", "Recipes 0"));
        // Counts every stored folder, defaults included; the same total at the end shows no folder
        // was added.
        int before = storedNames().size();

        shadowOf(a).clickMenuItem(R.id.action_new_folder);
        // A name of only spaces gets the empty-name error, and " Recipes " below gets the
        // duplicate error, so surrounding spaces are ignored in both checks.
        AlertDialog d = typeAndOk(a, "newFolder", "   ");
        // The field is looked up once because the dialog stays open and the second typeAndOk
        // reuses it.
        EditText name = d.findViewById(R.id.folder_name_edit_text);
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.error_empty_folder_name), String.valueOf(name.getError()));
        typeAndOk(a, "newFolder", " Recipes ");
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.error_duplicate_folder_name), String.valueOf(name.getError()));
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        rowOf(a, "Music").findViewById(R.id.edit_button).performClick();
        d = typeAndOk(a, "editFolder", "Recipes");
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.error_duplicate_folder_name),
                String.valueOf(((EditText) d.findViewById(R.id.folder_name_edit_text)).getError()));
        ((EditText) d.findViewById(R.id.folder_name_edit_text)).setText("Music");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
        assertEquals(before, storedNames().size());
        waitForRows(a, List.of("Music 0", "Recipes 0"));
    }

    /** Counts leave trashed notes out; Cancel on the confirm keeps the folder; a deleted folder's notes stay, unfiled. */
    @Test
    public void countsSkipTrashAndDeletingKeepsTheNotes() throws Exception {
        // A one-element array carries the trashed note out of the lambda, which can only capture
        // effectively final locals.
        Note[] kept = new Note[1];
        ManageFoldersActivity a = openFromMain(() -> {
            Folder recipes = folder("Recipes", 1);
            Note trashed = new Note();
            trashed.setTitle("old");
            trashed.setFolder(recipes);
            trashed.setTrashed(true);
            repo.insertNoteRow(trashed);
            kept[0] = trashed;
        });
        // Recipes holds one ordinary note and one trashed note, and only the ordinary one is
        // counted.
        waitForRows(a, List.of("Recipes 1"));

        rowOf(a, "Recipes").findViewById(R.id.delete_button).performClick();
        dialog(a, "delete").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(storedNames().contains("Recipes"));

        rowOf(a, "Recipes").findViewById(R.id.delete_button).performClick();
        dialog(a, "delete").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only this test's folders are compared, so an empty list means Recipes is gone while any
        // default folders may remain.
        waitForRows(a, List.of());
        // The trashed note is read back by its id to show deleting its folder kept the note and
        // left it with no folder.
        Note note = repo.getNoteDetail(kept[0].getId());
        assertNotNull(note);
        assertNull(note.getFolder());
    }

    /** A folder that sync adds shows once sync reports its data changed. */
    @Test
    public void syncDataChangedReloadsTheList() throws Exception {
        ManageFoldersActivity a = openFromMain(() -> folder("Recipes", 0));
        waitForRows(a, List.of("Recipes 0"));
        // Stored straight into the repository, so the open screen only shows it after the
        // sync-data-changed broadcast below.
        folder("Music", 0);
        app.about.BroadcastSender.sendSyncDataChanged(a);
        waitForRows(a, List.of("Music 0", "Recipes 0"));
    }
}
