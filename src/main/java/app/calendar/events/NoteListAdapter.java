/*
 * Backs a flat list with rows from an EventListAdapter drawn by an EventRowBinder. The list shows
 * no rows while loading or before a cursor adapter is set, and swapping adapters closes the old
 * one's cursor.
 */
package app.calendar.events;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.notes.NoteCursor;
import app.ui.BaseToolbarActivity;

import java.util.HashSet;

public class NoteListAdapter extends BaseAdapter {
    private boolean loading = false;
    private EventRowBinder groupAdapter;
    private EventListAdapter cursorAdapter;

    public NoteListAdapter(BaseToolbarActivity activity, HashSet selectedIds) {
        this.groupAdapter = new EventRowBinder(activity, selectedIds);
    }

    @Override
    public NoteCursor getItem(int position) {
        // Returns null while no cursor adapter is set.
        return cursorAdapter != null ? cursorAdapter.cursorAt(position) : null;
    }

    public void setLoading() {
        loading = true;
        notifyDataSetChanged();
    }

    public void setCursorAdapter(EventListAdapter cursorAdapter) {
        loading = false;
        // Passing the current adapter again only clears the loading flag and does not notify.
        if (this.cursorAdapter != cursorAdapter) {
            if (this.cursorAdapter != null) {
                this.cursorAdapter.closeCursor();
            }
            if (cursorAdapter != null) {
                groupAdapter.setSelectedMonths(cursorAdapter.getMonthsPresent());
            }

            this.cursorAdapter = cursorAdapter;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return cursorAdapter != null && !loading ? cursorAdapter.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The last-row flag is true only for position getCount() - 1.
        return groupAdapter.getItemView(
                convertView, parent, getItem(position), position == getCount() - 1);
    }
}
