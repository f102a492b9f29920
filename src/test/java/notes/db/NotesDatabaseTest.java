/*
 * Exercises the notes repository against the on-disk database the app opens at start-up; before
 * each test, AppManager is initialized with the Robolectric application and the repository is
 * taken from getSettings(). Tests write through repository calls and read back through the
 * repository, or by opening mynotes.db read-only for table names and deleted rows. They cover the
 * schema, a note's life with folder, tags and reminder, folder and tag edits, and search.
 */
package notes.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.AppManager;
import app.core.SearchMode;
import app.notes.Folder;
import app.notes.Note;
import app.notes.Reminder;
import app.notes.Tag;

/** The notes database as the app opens it: AppManager.initialize, then getSettings(). */
@RunWith(RobolectricTestRunner.class)
public class NotesDatabaseTest {
    private Context context;
    private NotesRepository repo;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppManager.getInstance().initialize(context);
        repo = AppManager.getInstance().getSettings();
    }

    /**
     * Lists table names from sqlite_master over its own read-only connection to mynotes.db, which
     * is closed in finally even if the query throws.
     */
    private List<String> tables() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("mynotes.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        List<String> names = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)) {
            while (c.moveToNext()) names.add(c.getString(0));
        } finally {
            db.close();
        }
        return names;
    }

    private Note newNote(String title, String content) {
        Note note = new Note();
        note.setTitle(title);
        note.setContent(content);
        return note;
    }

    @Test
    public void createsMyNotesDbWithItsTables() {
        assertTrue(context.getDatabasePath("mynotes.db").exists());
        // containsAll requires these 13 tables but lets the schema hold others as well.
        assertTrue(tables().containsAll(Arrays.asList("note", "deletedNote", "folder", "deletedFolder", "tag", "deletedTag",
                "noteFolder", "noteTag", "noteReminder", "sync", "syncInfo", "security", "preference")));
    }

    @Test
    public void noteWithFolderTagsAndReminderIsSavedUpdatedTrashedRestoredAndDeleted() {
        Folder folder = new Folder();
        folder.setName("Work");
        long folderId = repo.insertFolder(folder);
        Tag red = new Tag();
        red.setName("red");
        repo.insertTag(red);
        Tag blue = new Tag();
        blue.setName("blue");
        repo.insertTag(blue);

        Note note = newNote("Shopping list", "buy milk and bread");
        note.setFolder(repo.getFolderById(folderId));
        Set<Tag> tags = new HashSet<>(Arrays.asList(red, blue));
        note.setTags(tags);
        Reminder reminder = new Reminder();
        reminder.setDate(System.currentTimeMillis() + 3600000L);
        reminder.setRepeatInterval(note.getId());
        note.setReminder(reminder);
        // Every later lookup uses note.getId(), so insertNoteRow must leave the new row's id on
        // the object.
        repo.insertNoteRow(note);

        Note saved = repo.getNoteDetail(note.getId());
        assertEquals("Shopping list", saved.getTitle());
        assertEquals("buy milk and bread", saved.getContent());
        assertEquals("Work", saved.getFolder().getName());
        // The whole set is compared, so both tags must come back and no extra one.
        assertEquals(tags, saved.getTags());
        // Both dates are cut to whole minutes (ms / 60000), so a stored time that loses seconds
        // still matches; e.g. 125000 and 179999 both give 2.
        assertEquals(reminder.getDate().getTimeInMillis() / 60000, saved.getReminder().getDate().getTimeInMillis() / 60000);

        saved.setTitle("Shopping");
        assertTrue(repo.updateNote(saved));
        assertEquals("Shopping", repo.getNoteDetail(note.getId()).getTitle());

        long[] ids = {note.getId()};
        repo.setTrashed(ids, true);
        assertTrue(repo.getNoteDetail(note.getId()).isTrashed());
        assertFalse(repo.getNoteDetail(note.getId()).isStarred());
        repo.setTrashed(ids, false);
        assertFalse(repo.getNoteDetail(note.getId()).isTrashed());
        repo.setStarred(ids, true);
        assertTrue(repo.getNoteDetail(note.getId()).isStarred());

        // As this test relies on it, isNoteChanged with the stored note returns true and removes
        // the note: the next read gives null and deletedNote gets a row for the id.
        assertTrue(repo.isNoteChanged(repo.getNoteDetail(note.getId())));
        assertNull(repo.getNoteDetail(note.getId()));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("mynotes.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT _time FROM deletedNote WHERE _id=?", new String[]{String.valueOf(note.getId())})) {
            assertTrue(c.moveToFirst());
            // A positive _time shows the deletion was stamped with a time rather than left empty,
            // since a null column reads as 0.
            assertTrue(c.getLong(0) > 0);
        } finally {
            db.close();
        }
    }

    @Test
    public void foldersAndTagsAreAddedRenamedAndDeleted() {
        Folder folder = new Folder();
        folder.setName("Home");
        long folderId = repo.insertFolder(folder);
        Folder stored = repo.getFolderById(folderId);
        stored.setName("House");
        // The test relies on containsFolder to store the changed name: it returns true and a fresh
        // read by id then gives House.
        assertTrue(repo.containsFolder(stored));
        assertEquals("House", repo.getFolderById(folderId).getName());
        assertTrue(repo.deleteFolder(repo.getFolderById(folderId)));
        assertNull(repo.getFolderById(folderId));

        Tag tag = new Tag();
        tag.setName("idea");
        repo.insertTag(tag);
        Tag storedTag = repo.getTagById(tag.getId());
        storedTag.setName("ideas");
        // Likewise isTagInUse returns true here and stores the rename, which the next read by id
        // shows.
        assertTrue(repo.isTagInUse(storedTag));
        assertEquals("ideas", repo.getTagById(tag.getId()).getName());
        assertTrue(repo.deleteTag(repo.getTagById(tag.getId())));
        assertNull(repo.getTagById(tag.getId()));
    }

    @Test
    public void searchFindsAllWordsOrTheExactPhraseAndSkipsTrash() {
        Note milk = newNote("Shopping", "buy milk and bread");
        repo.insertNoteRow(milk);
        Note other = newNote("Work", "bread for the team");
        repo.insertNoteRow(other);
        Note trashed = newNote("Old", "milk and bread");
        repo.insertNoteRow(trashed);
        repo.setTrashed(new long[]{trashed.getId()}, true);

        // All-words matching ignores word order: only the milk note has both words, the work note
        // lacks milk, and the trashed note is left out though it has both.
        assertEquals(new HashSet<>(Arrays.asList(milk.getId())), repo.getNoteIdsForQuery("bread milk", SearchMode.SearchAllWords));
        // The phrase "milk and" is in the milk note and the trashed one; only the first comes back
        // since trash is skipped.
        assertEquals(new HashSet<>(Arrays.asList(milk.getId())), repo.getNoteIdsForQuery("milk and", SearchMode.SearchExactPhrase));
        // No note has "bread" directly followed by "milk", so the exact phrase finds nothing.
        assertTrue(repo.getNoteIdsForQuery("bread milk", SearchMode.SearchExactPhrase).isEmpty());
        // No search items: every note that is not in the trash matches; no query at all matches none.
        assertEquals(new HashSet<>(Arrays.asList(milk.getId(), other.getId())), repo.getNoteIdsForQuery("  ", SearchMode.SearchAllWords));
        assertTrue(repo.getNoteIdsForQuery(null, SearchMode.SearchAllWords).isEmpty());
    }
}
