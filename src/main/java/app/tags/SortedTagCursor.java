/*
 * Presents a TagCursor's rows in a sorted order. load walks every row and builds one sort key per
 * row, chosen by the tag sort preference. It maps each key to that row's raw position and id, then
 * copies the positions into sortedPositions in the order the map's values() yields them. getItemAt
 * then moves the single wrapped cursor to the mapped raw position and returns it, so load must run
 * before any getItemAt call.
 */
package app.tags;

import app.about.AppPreferences;
import app.notes.TagCursor;
import app.ui.NoteListBase;
import app.util.MathUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SortedTagCursor extends NoteListBase {
    private TagCursor cursor;
    private List sortedPositions;

    public SortedTagCursor(TagCursor cursor) {
        // Presized to the row count, since load adds one position per map entry.
        this.sortedPositions = new ArrayList(cursor.getCount());
        this.cursor = cursor;
    }

    private void collectPositions(IndexMap si) {
        for (PositionEntry entry : (Collection<PositionEntry>) si.values()) {
            sortedPositions.add(Integer.valueOf(entry.getPosition()));
        }
    }

    private int positionAt(int index) {
        Object obj = sortedPositions.get(index);
        return ((Integer) obj).intValue();
    }

    private Object createSortKey() {
        // Any preference other than Name or NoteCount yields a null key.
        switch (AppPreferences.getTagSortBy()) {
            case Name:
                return new NameSortKey(cursor);

            case NoteCount:
                return new NoteCountSortKey(cursor);

            default:
                return null;
        }
    }

    private IndexMap buildSortMap() {
        IndexMap index = new IndexMap();

        // An empty cursor makes moveToFirst false, leaving the map and the position list empty.
        if (cursor.moveToFirst()) {
            do {
                // createSortKey reads the row the cursor is on now, so it has to be called inside
                // this loop, before moveToNext.
                index.put(createSortKey(), new PositionEntry(cursor.getPosition(), cursor.getId()));
            } while (cursor.moveToNext());
        }

        return index;
    }

    public void close() {
        cursor.close();
    }

    public int size() {
        return cursor != null ? cursor.getCount() : 0;
    }

    public TagCursor getItemAt(int position) {
        // Before load the list is empty and get throws IndexOutOfBoundsException. The same cursor
        // object is returned each time, so an earlier result moves too.
        cursor.moveToPosition(positionAt(position));
        return cursor;
    }

    public void load() {
        IndexMap si = buildSortMap();
        collectPositions(si);
    }

    @Override
    protected void iterateRows(RowVisitor visitor) {
        throw new AbstractMethodError();
    }

    /**
     * Copies id and name when it is built, so a key stays valid after the cursor moves on.
     */
    private abstract static class SortKeyBase {
        private long id;
        private String name;

        public SortKeyBase(TagCursor cursor) {
            super();
            id = cursor.getId();
            name = cursor.getName();
        }

        public int compareBase(SortKeyBase other) {
            // The name comparison ignores case, so "work" and "Work" tie and the ids decide, for
            // example id 3 before id 7.
            int result = name.compareToIgnoreCase(other.name);
            if (result == 0) {
                result = MathUtils.compareLongs(id, other.id);
            }
            return result;
        }
    }

    private static class NameSortKey extends SortKeyBase implements Comparable {
        public NameSortKey(TagCursor cursor) {
            super(cursor);
        }

        public int compareWith(NameSortKey other) {
            return compareBase(other);
        }

        @Override
        public int compareTo(Object other) {
            // Comparing against a key of the other subclass throws ClassCastException.
            return compareWith((NameSortKey) other);
        }
    }

    private static class NoteCountSortKey extends SortKeyBase implements Comparable {
        private int noteCount;

        public NoteCountSortKey(TagCursor cursor) {
            super(cursor);
            noteCount = cursor.getNoteCount();
        }

        // Higher note counts first, ties broken by name and id
        public int compareWith(NoteCountSortKey other) {
            // Negating reverses the order compareInts gives; a tie of 0 falls through to name and
            // id.
            int result = -MathUtils.compareInts(noteCount, other.noteCount);
            if (result == 0) {
                result = compareBase(other);
            }
            return result;
        }

        @Override
        public int compareTo(Object other) {
            return compareWith((NoteCountSortKey) other);
        }
    }
}
