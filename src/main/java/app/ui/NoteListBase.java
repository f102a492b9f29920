package app.ui;

import java.util.TreeMap;

/**
 * Base of the sorted cursor indexes (notes, folders, tags). A subclass walks its cursor, puts one
 * PositionEntry per row into an IndexMap keyed by a Comparable sort key, and reads the values back
 * in key order to get the cursor positions in display order.
 */
public abstract class NoteListBase {

    /**
     * Sort key to row. All keys in one map must be of one class, since their compareTo casts.
     */
    public static class IndexMap extends TreeMap<Object, PositionEntry> {
    }

    /**
     * One cursor row: its position in the cursor and the id of the item on it.
     */
    public static class PositionEntry {
        private final int position;
        private final long id;

        public PositionEntry(int position, long id) {
            this.position = position;
            this.id = id;
        }

        public int getPosition() {
            return position;
        }

        public long getId() {
            return id;
        }
    }

    /**
     * Called with the cursor moved to each row, in display order.
     */
    public interface RowVisitor {
        void visit(Object item);
    }

    /**
     * Moves the cursor to each listed row in display order and hands it to the visitor.
     */
    protected abstract void iterateRows(RowVisitor visitor);
}
