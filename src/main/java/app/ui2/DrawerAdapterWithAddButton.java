/*
 * Extends the drawer adapter so the Folders and Tags groups each end with one extra add row.
 * getChildrenCount adds that row to the base count, and getChildView draws the last child as a
 * clickable title instead of a data row, handing every other child to the base class.
 */
package app.ui2;

import android.view.View;
import android.view.ViewGroup;

import app.core.NavigationItem;
import app.ui.BaseToolbarActivity;

import notes.db.NotesRepository;

public class DrawerAdapterWithAddButton extends DrawerListAdapter
{
	public DrawerAdapterWithAddButton(BaseToolbarActivity activity, NotesRepository notesRepository)
	{
		super(activity, notesRepository);
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		// Relies on the extra row being last: with 3 folders the base count is 4 (folders plus
		// unfiled), this class reports 5, and position 4 becomes the add row.
		if (isLastChild)
		{
			convertView = inflateChildView(convertView, parent);
			ViewHolder holder = getOrCreateViewHolder(convertView);
			// Row views are recycled between data rows and add rows, so the visibility of both
			// parts is set every time.
			holder.container.setVisibility(View.GONE);
			holder.titleView.setVisibility(View.VISIBLE);
			if (NavigationItem.getItemAt(settingsCache, groupPosition) == NavigationItem.Folders) {
				holder.titleView.setText(activity.getString(R.string.drawer_title_add_folder));
			} else {
				holder.titleView.setText(activity.getString(R.string.drawer_title_add_tag));
			}
			holder.titleView.setClickable(true);
			holder.titleView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if (DrawerAdapterWithAddButton.this.clickListener != null) {
						// The add row reports its child position as id, through the same listener
						// as data rows.
						DrawerAdapterWithAddButton.this.clickListener.onChildClick(view, groupPosition, childPosition, DrawerAdapterWithAddButton.this.getChildId(groupPosition, childPosition));
					}
				}
			});
			return convertView;
		}
		return super.getChildView(groupPosition, childPosition, false, convertView, parent);
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		// If the base list is still null the base returns 0, so the group shows only the add row;
		// every other group has no children.
		if (NavigationItem.getItemAt(settingsCache, groupPosition) == NavigationItem.Folders) {
			return super.getChildrenCount(groupPosition) + 1;
		}
		if (NavigationItem.getItemAt(settingsCache, groupPosition) == NavigationItem.Tags) {
			return super.getChildrenCount(groupPosition) + 1;
		}
		return 0;
	}
}
