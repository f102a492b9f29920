/*
 * Exercises NoteProvider through the application's content resolver. Notes are inserted as
 * ContentValues at the notes URI, then read back through the repository and, in one case, through
 * the note list of a running MainActivity. That list is laid out by hand so that its row views
 * exist and their stored note ids can be collected.
 */
package net.dalbetro.android.mynotes.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.about.AppPreferences;
import app.core.AppManager;
import app.core.LaunchType;
import app.core.NavigationItem;
import app.notes.Folder;
import app.notes.Note;
import notes.db.NotesRepository;

import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.MainActivity;

/** NoteProvider, reached through the content resolver at the authority the manifest gives it. */
@RunWith(RobolectricTestRunner.class)
public class NoteProviderTest {
    /**
     * The notes collection at the provider's authority; every insert in these tests goes here.
     */
    private static final Uri NOTES = Uri.parse("content://net.dalbetro.android.mynotes.provider/notes");

    private NotesRepository repo;

    @Before
    public void setUp() {
        AppManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        // Makes MainActivity open on the notes list, which rowIds reads.
        AppPreferences.setNavigationDrawerView(LaunchType.Default, NavigationItem.Notes);
        repo = AppManager.getInstance().getSettings();
    }

    /**
     * Idles the main looper so pending reloads land, then measures the list and lays it out in a
     * 320 by 2000 pixel box so it creates child views. It collects the Long tag on each child's
     * left block and skips children without one.
     */
    private static List<Long> rowIds(MainActivity main) {
        ShadowLooper.idleMainLooper();
        ExpandableListView list = main.findViewById(android.R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 320, 2000);
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View block = list.getChildAt(i).findViewById(R.id.left_block);
            if (block != null && block.getTag() instanceof Long) {
                ids.add((Long) block.getTag());
            }
        }
        return ids;
    }

    /**
     * Builds the base row with the keys id, title and content; a caller adds any further columns
     * itself.
     */
    private static ContentValues values(long id, String title, String content) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("title", title);
        values.put("content", content);
        return values;
    }

    @Test
    public void insertAddsTheNoteAndTheOpenNoteListShowsIt() {
        Folder folder = new Folder();
        folder.setName("Inbox");
        long folderId = repo.insertFolder(folder);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        assertEquals(0, rowIds(main).size());

        ContentValues values = values(4711L, "From outside", "shared text");
        values.put("folderId", folderId);
        values.put("dateCreated", 1700000000000L);
        // Inserted while MainActivity is visible, so the last check proves that the open list
        // picks up the new note.
        RuntimeEnvironment.getApplication().getContentResolver().insert(NOTES, values);

        Note stored = repo.getNoteDetail(4711L);
        assertNotNull(stored);
        assertEquals("From outside", stored.getTitle());
        assertEquals("shared text", stored.getContent());
        assertEquals("Inbox", stored.getFolder().getName());
        assertEquals(1700000000000L, stored.getDateCreated().getTimeInMillis());
        assertEquals(List.of(4711L), rowIds(main));
    }

    @Test
    public void insertWithTheIdOfAStoredNoteChangesNothing() {
        RuntimeEnvironment.getApplication().getContentResolver().insert(NOTES, values(42L, "first", "one"));
        // The second insert reuses id 42, and the stored note keeps the first title.
        RuntimeEnvironment.getApplication().getContentResolver().insert(NOTES, values(42L, "second", "two"));

        assertEquals("first", repo.getNoteDetail(42L).getTitle());
        assertTrue(repo.getNoteDetail(42L).getDateUpdated().getTimeInMillis() > 0);
    }
}
