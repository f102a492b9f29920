/*
 * Shows the event list. It creates an EventCursorLoader whose factory builds EventListAdapter
 * instances. When a load finishes, it hands that loader's current adapter to the NoteListAdapter
 * installed on the list view. onLoadFinished delegates to onDataLoaded, and onLoaderReset detaches
 * the cursor adapter.
 */
package app.calendar.events;

import app.core.LaunchType;
import app.notes.NoteCursor;
import app.ui.BaseToolbarActivity;

import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;

public class EventListFragment extends NoteListFragment {

    private NoteListAdapter adapter;

    public static EventListFragment newInstance() {
        return new EventListFragment();
    }

    @Override
    protected int getLayoutResId() {
        return 2131492954;
    }

    @Override
    public void onDataLoaded(Loader loader, Cursor data) {
        super.onDataLoaded(loader, data);

        // A pending showAll request is consumed on the next finished load, and the loading state
        // is only shown while the fragment is resumed.
        if (showAll) {
            showAll = false;
            if (isResumed())
                adapter.setLoading();
        }

        EventCursorLoader CursorLoader = (EventCursorLoader) loader;
        // The cast holds because onCreateLoader builds this loader with a factory that creates
        // EventListAdapter.
        adapter.setCursorAdapter((EventListAdapter) CursorLoader.getCurrentAdapter());

        if (listener != null)
            listener.onListReady();
    }

    @Override
    public Loader onCreateLoader(int loaderId, Bundle args) {
        return new EventCursorLoader(getActivity(), new EventCursorLoader.AdapterFactory() {
            @Override
            public SortedNoteList create(Context context, LaunchType preferences, NoteCursor cursor) {
                return new EventListAdapter(context, preferences, cursor);
            }
        });
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onDataLoaded(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        adapter.setCursorAdapter(null);
    }

    @Override
    protected void setUpAdapter() {
        // This must run before any load finishes, since onDataLoaded and onLoaderReset use adapter
        // with no null check.
        adapter = new NoteListAdapter((BaseToolbarActivity) getActivity(), selectedIds);
        getListView().setAdapter(adapter);
    }
}
