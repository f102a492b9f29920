/*
 * Loads folders with their note counts in the background, builds a sorted FolderCursor over the
 * result and keeps it for getFolders. The raw cursor is still returned so the loader framework
 * delivers the load, while callers read the sorted wrapper, which shares that same cursor.
 */
package app.folders;

import notes.db.NoteCountMode;
import notes.db.NotesRepository;

import app.core.AppManager;
import app.util.CursorLoaderBase;

import android.app.Activity;
import android.database.Cursor;

public class FolderLoader extends CursorLoaderBase {
    private final NotesRepository dataSource;
    private FolderCursor cachedData;

    public FolderLoader(Activity activity) {
        super(activity.getApplicationContext());

        dataSource = AppManager.getInstance().getSettings();
    }

    public FolderCursor getFolders() {
        return cachedData;
    }

    @Override
    public Cursor loadInBackground() {
        app.notes.FolderCursor folders = dataSource.getNoteCountsByMode(NoteCountMode.WithNoteCount);
        FolderCursor folderCursor = new FolderCursor(folders);
        folderCursor.sortEntries();
        cachedData = folderCursor;

        return folders;
    }
}
