/*
 * Wraps a folder cursor with a list of row positions so folders can be read in a chosen order
 * without copying their data. sortEntries walks the cursor once, keys each row with a SortKey, and
 * stores the row positions in the order the IndexMap hands back its values. getEntryAt then maps a
 * list index to the stored position and moves the shared cursor there. sortEntries must run before
 * getEntryAt, and each returned entry is the same moving cursor.
 */
package app.folders;

import app.about.AppPreferences;
import app.about.FolderNames;
import app.core.NoteSortType;
import app.ui.NoteListBase;
import app.util.MathUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FolderCursor extends NoteListBase {

    /**
     * Snapshot of one row's id, display name and optional note count, taken at construction so
     * comparisons don't depend on where the cursor has moved since.
     */
    private static class SortKey implements Comparable {
        private final long id;
        private final String name;
        private final int noteCount;

        public SortKey(app.notes.FolderCursor folder) {
            this.id = folder.getId();
            this.name = FolderNames.getFolderName(folder);
            // The folder sort setting: by note count (most first), or by name (count 0 for all).
            this.noteCount = AppPreferences.getFolderSortBy() == NoteSortType.NoteCount ? folder.getNoteCount() : 0;
        }

        // Orders by note count (when sorting by it), then by name ignoring case, then by id.
        public int compareKey(SortKey otherKey) {
            // The minus sign reverses the count order; when every count is 0 this step ties and
            // the name comparison decides.
            int result = -MathUtils.compareInts(noteCount, otherKey.noteCount);
            result = result != 0 ? result : name.compareToIgnoreCase(otherKey.name);
            // The id tie-break keeps two folders named alike, such as "Work" and "work", in a
            // fixed order instead of letting them compare equal.
            return result == 0 ? MathUtils.compareLongs(id, otherKey.id) : result;
        }

        @Override
        public int compareTo(Object object) {
            return compareKey((SortKey) object);
        }
    }

    /**
     * Underlying cursor positions indexed by sorted order; empty until sortEntries runs.
     */
    private final List positions;
    private final app.notes.FolderCursor cursor;

    public FolderCursor(app.notes.FolderCursor cursor) {
        positions = new ArrayList(cursor.getCount());
        this.cursor = cursor;
    }

    private void collectPositions(IndexMap entries) {
        for (PositionEntry entry : (Collection<PositionEntry>) entries.values()) {
            positions.add(entry.getPosition());
        }
    }

    private int positionAt(int index) {
        return (int) positions.get(index);
    }

    private IndexMap loadSortedEntries() {
        IndexMap entries = new IndexMap();
        if (cursor.moveToFirst()) {
            do {
                entries.put(new SortKey(cursor), new PositionEntry(cursor.getPosition(), cursor.getId()));
            } while (cursor.moveToNext());
        }

        return entries;
    }

    protected void iterateRows(RowVisitor visitor) {
        throw new AbstractMethodError();
    }

    public void closeCursor() {
        cursor.close();
    }

    public int getCount() {
        if (cursor != null) {
            return cursor.getCount();
        }

        return 0;
    }

    public app.notes.FolderCursor getEntryAt(int position) {
        // Moves the shared cursor and returns it, so a caller must read the row before the next
        // getEntryAt call.
        cursor.moveToPosition(positionAt(position));
        return cursor;
    }

    public void sortEntries() {
        collectPositions(loadSortedEntries());
    }
}
