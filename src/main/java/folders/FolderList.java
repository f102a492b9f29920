package folders;

import app.notes.FolderCursor;
import notes.db.FolderType;
import notes.db.NoteCountMode;
import notes.db.NotesRepository;

/**
 * The drawer's folder rows: the folders with their note counts in the folder sort order, and the
 * number of notes in no folder.
 */
public class FolderList {
    private final app.folders.FolderCursor folders;
    private final int unfiledCount;

    /**
     * Queries the repository, so it is built off the main thread.
     */
    public FolderList(NotesRepository repository) {
        FolderCursor cursor = repository.getNoteCountsByMode(NoteCountMode.WithNoteCount);
        // Each folder's count holds its notes outside the trash, so the rest of those notes are
        // unfiled.
        int filedCount = 0;
        if (cursor.moveToFirst()) {
            do {
                filedCount += cursor.getNoteCount();
            } while (cursor.moveToNext());
        }
        unfiledCount = Math.max(0, repository.countFolderType(FolderType.Notes) - filedCount);

        folders = new app.folders.FolderCursor(cursor);
        folders.sortEntries();
    }

    public int size() {
        return folders.getCount();
    }

    /**
     * Moves the shared cursor to the folder at this sorted position and returns it.
     */
    public FolderCursor getItemAt(int position) {
        return folders.getEntryAt(position);
    }

    public int getUnfiledCount() {
        return unfiledCount;
    }

    public void close() {
        folders.closeCursor();
    }
}
