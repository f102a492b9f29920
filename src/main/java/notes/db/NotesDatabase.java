/*
 * Opens the notes database file "mynotes.db" at version 3 and, when the helper reports that the
 * file was just created, seeds it with six folders.
 */
package notes.db;

import android.content.Context;
import android.database.DefaultDatabaseErrorHandler;

import app.notes.Folder;

public class NotesDatabase extends NoteDataStore {

    public NotesDatabase(Context context) {
        this(context, true);
    }

    /**
     * isReal true installs CorruptionHandler; false uses the default handler, which
     * CorruptionHandler itself relies on when it writes its warning note.
     */
    public NotesDatabase(Context context, boolean isReal) {
        super(new DatabaseOpenHelper(context,
                "mynotes.db",
                3,
                isReal ? new CorruptionHandler(context) : new DefaultDatabaseErrorHandler()));
        if (dbHelper.isCreated()) {
            insertPlaceholderNotes();
        }
    }

    private void insertPlaceholderNote(long id) {
        Folder folder = new Folder();
        folder.setId(id);
        folderDao.insertFolder(folder);
    }

    private void insertPlaceholderNotes() {
        // Folders with ids 1 to 6 are inserted in order, one row each.
        insertPlaceholderNote(1);
        insertPlaceholderNote(2);
        insertPlaceholderNote(3);
        insertPlaceholderNote(4);
        insertPlaceholderNote(5);
        insertPlaceholderNote(6);
    }
}
