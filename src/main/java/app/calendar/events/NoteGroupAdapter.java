/*
 * Shows notes in an expandable list, with month-style groups as headers and notes as children.
 * Group counts, titles and child cursors come from the current GroupedNoteAdapter, and
 * EventRowBinder builds every header and row view. setGroup swaps in a new data source and passes
 * its months-present flags to the binder. showLoadingState empties the list until the next
 * setGroup. Clicks on headers reach the inherited clickListener through a position tag.
 */
package app.calendar.events;

import android.view.View;
import android.view.ViewGroup;

import app.R;
import app.notes.NoteCursor;
import app.ui.BaseToolbarActivity;
import app.ui.ExpandableListAdapterBase;

import java.util.HashSet;

public class NoteGroupAdapter extends ExpandableListAdapterBase {
	private boolean loading = false;
	private GroupedNoteAdapter group;
	private EventRowBinder groupViewHelper;

	public NoteGroupAdapter(BaseToolbarActivity activity, HashSet selectedIds) {
		groupViewHelper = new EventRowBinder(activity, selectedIds);
	}
	
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public int getGroupCount() {
		// While the loading flag is set this reports zero groups, which empties the list; only
		// setGroup clears the flag.
		return group != null && !loading ? group.getGroupCount() : 0;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return group != null ? group.getChildrenCount(groupPosition) : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return group != null ? group.getGroupTitle(groupPosition) : null;
	}

	@Override
	public NoteCursor getChild(int groupPosition, int childPosition) {
		return group != null ? group.getChild(groupPosition, childPosition) : null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, so they change when groups shift, which is why hasStableIds
		// returns false.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public void showLoadingState() {
		loading = true;
		notifyDataSetChanged();
	}

	public void setGroup(GroupedNoteAdapter items) {
		loading = false;
		// Passing the current adapter again only clears the loading flag. A different one closes
		// the old source before replacing it, and null just empties the list.
		if (group != items) {
			if (group != null) {
				group.close();
			}
			if (items != null) {
				groupViewHelper.setSelectedMonths(items.getMonthsPresent());
			}
			group = items;
			notifyDataSetChanged();
		}
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		return groupViewHelper.getItemView(convertView, parent, getChild(groupPosition, childPosition), isLastChild);
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View view = groupViewHelper.createHeaderView(groupPosition, convertView, parent, isExpanded,
				group.getGroupTitle(groupPosition), group.getChildrenCount(groupPosition));
		// The tag is written on every call because a recycled header may now stand for another
		// group, and the click listener below reads it on each click.
		view.setTag(R.id.tag_position, groupPosition);
		if (convertView == null) {
			view.setSoundEffectsEnabled(false);
			// The listener is attached only to newly inflated headers; recycled ones keep theirs,
			// and it works for them because it reads the position tag.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Object tag = view.getTag(R.id.tag_position);
					if (tag instanceof Integer) {
						int pos = (int) tag;
						if (clickListener != null) {
							clickListener.onGroupClick(view, pos, getGroupId(pos));
						}
					}
				}
			});
		}
		return view;
	}
}
