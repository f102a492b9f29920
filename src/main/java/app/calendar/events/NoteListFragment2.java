/*
 * Shows notes as sections in an expandable list. onCreateLoader builds an EventCursorLoader whose
 * factory makes a GroupedNoteAdapter; that adapter clears the list's loading state when it builds
 * its sections. Each load result is handed to NoteGroupAdapter. While showAll is set, all sections
 * are then expanded or collapsed together according to the grouping preference. The expanded state
 * is kept in the fragment's own Bundle across view recreation.
 */
package app.calendar.events;

import app.about.AppPreferences;

import app.util.ViewHelper;

import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import app.search.ActionBroadcaster;
import app.core.ExpandMode;
import app.core.LaunchType;
import app.core.NavigationItem;
import app.notes.NoteCursor;
import app.ui.BaseToolbarActivity;
import app.ui.ExpandableListAdapterBase;

public class NoteListFragment2 extends NoteListFragment implements ExpandableListAdapterBase.ClickListener {
    /**
     * Created in setUpAdapter; setShowAll, onDataLoaded, onLoaderReset and the expand and collapse
     * methods all dereference it.
     */
    private NoteGroupAdapter adapter;
    /**
     * Holds the expanded state written in onSaveInstanceState and read in onActivityCreated. It
     * lives on the fragment object, not in outState.
     */
    private Bundle state = new Bundle();

    private ExpandableListView getExpandableListView() {
        return (ExpandableListView) getListView();
    }

    private boolean hasEmptyView(View view) {
        return view.findViewById(R.id.empty_notes) != null;
    }

    public static NoteListFragment2 newInstance() {
        return new NoteListFragment2();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_note_list;
    }

    @Override
    public void onChildClick(View view, int groupPosition, int childPosition, long id) {
    }

    @Override
    public void onGroupClick(View view, int groupPosition, long id) {
        ExpandableListView expandableListView = getExpandableListView();
        if (expandableListView != null) {
            // Forwards a header click as an item click at the header's flattened position, so the
            // list's item-click handling covers groups too.
            expandableListView.performItemClick(view, expandableListView.getPositionForView(view), id);
        }
    }

    @Override
    public void onDataLoaded(Loader loader, Cursor cursor) {
        super.onDataLoaded(loader, cursor);

        // showLoadingState runs before the new grouped adapter is set, and only while the fragment
        // is resumed.
        if (showAll && isResumed()) {
            adapter.showLoadingState();
        }

        EventCursorLoader loader2 = (EventCursorLoader) loader;
        // The cast expects the loader built in onCreateLoader, whose factory returns a
        // GroupedNoteAdapter.
        adapter.setGroup((GroupedNoteAdapter) loader2.getCurrentAdapter());

        if (showAll) {
            // Cleared here so the expand or collapse below runs once per reset, not on every
            // reload.
            showAll = false;

            // The reminders view outside a search uses the reminder grouping preference; every
            // other case uses note grouping.
            ExpandMode groupMode = AppPreferences.getNavigationDrawerView(launchType) == NavigationItem.Reminders &&
                    !ActionBroadcaster.getInstance().isSearchActive(launchType)
                    ? AppPreferences.getReminderGrouping(launchType)
                    : AppPreferences.getNoteGrouping(launchType);

            if (groupMode == ExpandMode.ExpandAll) {
                expandAllGroups();
            } else {
                collapseAllGroups();
            }
        }

        if (listener != null) {
            listener.onListReady();
        }
    }

    @Override
    public void setShowAll(boolean showAll) {
        super.setShowAll(showAll);
        // With no sections yet, showAll stays set, so expanding or collapsing waits for a load in
        // onDataLoaded.
        if (adapter.getGroupCount() == 0) {
            this.showAll = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ViewHelper.restoreExpandableListState(state, getExpandableListView());
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new EventCursorLoader(getActivity(), new EventCursorLoader.AdapterFactory() {
            @Override
            public SortedNoteList create(Context context, LaunchType launchType, NoteCursor cursor) {
                return new GroupedNoteAdapter(context, launchType, cursor, new GroupedNoteAdapter.OnChangeListener() {
                    @Override
                    public void onChanged() {
                        // Runs at the start of each buildGroups pass in GroupedNoteAdapter.
                        setListLoading(false);
                    }
                });
            }
        });
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        super.onItemLongClick(parent, view, position, id);
        hasEmptyView(view);
        // Always returns true, which consumes the long click.
        return true;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onDataLoaded(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Clears the adapter's data and sets showAll so the next load applies expand or collapse
        // again.
        showAll = true;
        adapter.setGroup(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ViewHelper.saveExpandableListState(state, getExpandableListView());
    }

    public void collapseAllGroups() {
        ExpandableListView expandableListView = getExpandableListView();
        if (expandableListView != null) {
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                expandableListView.collapseGroup(i);
            }
        }
    }

    public void expandAllGroups() {
        ExpandableListView expandableListView = getExpandableListView();
        if (expandableListView != null) {
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                expandableListView.expandGroup(i);
            }
        }
    }

    @Override
    protected void setUpAdapter() {
        adapter = new NoteGroupAdapter((BaseToolbarActivity) getActivity(), selectedIds);
        adapter.setClickListener(this);
        getExpandableListView().setAdapter(adapter);
    }
}
