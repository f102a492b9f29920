/*
 * Wraps an ExpandableListAdapter and forwards each call unchanged, except that it also tracks
 * expansion in a set. The set is fed by onGroupExpanded and onGroupCollapsed, which the list calls
 * as groups open and close. isExpanded then answers from that set for any position, giving the
 * sticky list view a group's state without asking the list. Data, views, ids and observers all
 * come from the wrapped adapter, and only the two expansion callbacks touch the set.
 */
package net.dalbetro.android.widget;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;

import java.util.HashSet;
import java.util.Set;

/**
 * Passes every call to the wrapped adapter and remembers which groups the list has expanded, so
 * StickyGroupExpandableListView can draw the pinned header in its expanded or collapsed look.
 */
class GroupAdapterWrapper implements ExpandableListAdapter {
    private final ExpandableListAdapter adapter;
    /**
     * Holds group positions, not ids. Entries change only through the two expansion callbacks, and
     * the set ignores a repeated expansion of the same group.
     */
    private final Set<Integer> expandedGroups = new HashSet<>();

    GroupAdapterWrapper(ExpandableListAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * False for any position never expanded or since collapsed, including positions out of range.
     */
    boolean isExpanded(int groupPosition) {
        return expandedGroups.contains(groupPosition);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers go straight to the wrapped adapter, so its change notifications reach the list
        // without passing through here.
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }

    @Override
    public int getGroupCount() {
        return adapter.getGroupCount();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return adapter.getChildrenCount(groupPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return adapter.getGroup(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return adapter.getChild(groupPosition, childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return adapter.getGroupId(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return adapter.getChildId(groupPosition, childPosition);
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // isExpanded comes from the list as given; the set is not consulted here.
        return adapter.getGroupView(groupPosition, isExpanded, convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return adapter.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return adapter.isChildSelectable(groupPosition, childPosition);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return adapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEmpty() {
        return adapter.isEmpty();
    }

    /**
     * The list reports each expansion here.
     */
    @Override
    public void onGroupExpanded(int groupPosition) {
        // Recorded before delegating, so the set already holds the position during the wrapped
        // adapter's own callback.
        expandedGroups.add(groupPosition);
        adapter.onGroupExpanded(groupPosition);
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        // Removing a position that was never added does nothing; the int is boxed, since Set has
        // no remove by index.
        expandedGroups.remove(groupPosition);
        adapter.onGroupCollapsed(groupPosition);
    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        return adapter.getCombinedChildId(groupId, childId);
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        return adapter.getCombinedGroupId(groupId);
    }
}
