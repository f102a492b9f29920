/*
 * Lists only the note rows that isHidden reports as not hidden, and remembers their cursor
 * positions so rows can be visited and fetched in a stored order. refresh first lets the base
 * class refresh, then walks the cursor once to build an index map. It copies each entry's position
 * into positions and its id into the inherited sortedItems in the same order. iterateRows and
 * cursorAt then work from positions, so index i in positions lines up with index i in sortedItems.
 */
package app.calendar.events;

import app.core.LaunchType;
import app.notes.NoteCursor;
import app.ui.NoteListBase;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EventListAdapter extends SortedNoteList {

    private final List positions;  // cursor positions

    public EventListAdapter(Context context, LaunchType launchType, NoteCursor notes) {
        super(context, launchType, notes);
        // The capacity is the full row count, an upper bound because hidden rows are skipped.
        positions = new ArrayList<Integer>(notes.getCount());
    }

    private void collectIds(NoteListBase.IndexMap indexes) {
        for (NoteListBase.PositionEntry indexEntry : (Collection<NoteListBase.PositionEntry>) indexes.values()) {
            positions.add(indexEntry.getPosition());
            sortedItems.add(indexEntry.getId());
        }
    }

    private int positionAt(int index) {
        return (Integer) positions.get(index);
    }

    private NoteListBase.IndexMap buildIdIndex() {
        NoteListBase.IndexMap indexes = new NoteListBase.IndexMap();
        if (notes.moveToFirst()) {
            do {
                // Only rows for which isHidden() is false are collected.
                if (!isHidden())
                    collectInto(indexes);
            } while (notes.moveToNext());
        }
        return indexes;
    }

    @Override
    protected void iterateRows(NoteListBase.RowVisitor visitor) {
        // Positions the cursor cannot move to are skipped rather than visited.
        for (int pos : (List<Integer>) positions) {
            if (notes.moveToPosition(pos))
                visitor.visit(notes);
        }
    }

    @Override
    public void refresh() {
        super.refresh();
        collectIds(buildIdIndex());
    }

    public void closeCursor() {
        notes.close();
    }

    /**
     * Returns the shared cursor moved to the row for that index, so the caller must read it before
     * anything else moves it. For example, if positions holds [0, 3, 4], groupPosition 1 moves the
     * cursor to row 3.
     */
    public NoteCursor cursorAt(int groupPosition) {
        int position = positionAt(groupPosition);
        notes.moveToPosition(position);
        return notes;
    }
}
