package app.folders;

import app.about.FolderNames;
import app.cursors.FolderItemCursor;
import app.ui.SortedList;
import app.util.MathUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FolderCursor extends SortedList {

    private static class SortKey implements Comparable {
        private final long id;
        private final String name;

        public SortKey(FolderItemCursor folder) {
            this.id = folder.getId();
            this.name = FolderNames.getFolderName(folder);
        }

        // Orders by name ignoring case, then by id.
        public int compareKey(SortKey otherKey) {
            int result = name.compareToIgnoreCase(otherKey.name);
            // The id tie-break keeps two folders with the same name from comparing equal.
            return result == 0 ? MathUtils.compareLongs(id, otherKey.id) : result;
        }

        @Override
        public int compareTo(Object object) {
            return compareKey((SortKey) object);
        }
    }

    /**
     * Maps each sorted index to a raw cursor row; filled only by sortEntries().
     */
    private final List positions;
    private final FolderItemCursor cursor;

    public FolderCursor(FolderItemCursor cursor) {
        positions = new ArrayList(cursor.getCount());
        this.cursor = cursor;
    }

    private void collectPositions(EntryMap entries) {
        for (Entry entry : (Collection<Entry>) entries.values()) {
            positions.add(entry.getPosition());
        }
    }

    private int positionAt(int index) {
        return (int) positions.get(index);
    }

    private EntryMap loadSortedEntries() {
        EntryMap entries = new EntryMap();
        // An empty cursor yields an empty map.
        if (cursor.moveToFirst()) {
            do {
                entries.put(new SortKey(cursor), new Entry(cursor.getPosition(), cursor.getId()));
            } while (cursor.moveToNext());
        }

        return entries;
    }

    protected void onSortKey(Item key) {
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

    /**
     * Moves the shared cursor and returns it, so the result changes on the next call.
     */
    public FolderItemCursor getEntryAt(int position) {
        cursor.moveToPosition(positionAt(position));
        return cursor;
    }

    public void sortEntries() {
        // Positions are appended, not replaced, so this runs once per instance, as FolderLoader
        // does.
        collectPositions(loadSortedEntries());
    }
}
