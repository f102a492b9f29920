/*
 * Feeds the navigation drawer's expandable list: each group row is one visible NavigationItem,
 * mapped from its position by NavigationItem.getItemAt with the launch settings, and only the
 * Folders and Tags groups have children, taken from a folder list and a tag cursor supplied
 * through the setters. Group rows show an icon, title, optional count and an expand mark; child
 * rows show a name and a note count. Clicks on either kind go to the shared clickListener with the
 * row's position and id. The setters swap in new data and redraw, and close the lists they
 * replace.
 */
package app.ui2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.about.AppPreferences;
import app.about.FolderNames;
import app.core.LaunchType;
import app.core.NavigationItem;
import app.notes.FolderCursor;
import app.notes.TagCursor;
import app.tags.SortedTagCursor;
import app.ui.BaseToolbarActivity;
import app.ui.ExpandableListAdapterBase;
import app.util.ViewHelper;

import folders.FolderList;

import notes.db.NotesRepository;

public abstract class DrawerListAdapter extends ExpandableListAdapterBase
{
	private final NotesRepository notesRepository;

	private final LayoutInflater layoutInflater;

	protected BaseToolbarActivity activity;

	/**
	 * Passed to every visibility check and position lookup, so the group count and the position
	 * mapping both come from the same value.
	 */
	protected LaunchType settingsCache;

	/**
	 * Null until setFolderList; while null the Folders group has no children. Replacing it through
	 * the setter closes the old list.
	 */
	private FolderList folderList;

	/**
	 * Null until setTagList; while null the Tags group has no children. Replacing it closes the
	 * old cursor.
	 */
	private SortedTagCursor tagList;

	/**
	 * Null until setItemCounts; while null every group count stays blank.
	 */
	private ItemCounts itemCounts;

	public DrawerListAdapter(BaseToolbarActivity activity, NotesRepository notesRepository)
	{
		this.activity = activity;
		this.settingsCache = LaunchType.getLaunchType(activity);
		this.notesRepository = notesRepository;
		layoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Binds one group row: looks up its views, picks icon, title, count and expand mark from the
	 * item at this position, fills them in, and attaches the click listener only on a freshly
	 * inflated view.
	 */
	private void bindMenuRow(final int groupPosition, boolean isExpanded, View convertView, boolean isConvertViewNew)
	{
		ImageView typeImageView = (ImageView) convertView.findViewById(R.id.type_image);
		ImageView expandMarkImageView = (ImageView) convertView.findViewById(R.id.expand_mark);
		TextView titleTextView = (TextView) convertView.findViewById(R.id.title_text);
		TextView countTextView = (TextView) convertView.findViewById(R.id.count_text);
		RelativeLayout titleContainer = (RelativeLayout) convertView.findViewById(R.id.title_container);
		// If the layout lacks any of these views the row is left as inflated, with no listener
		// attached.
		if ((typeImageView == null) || (expandMarkImageView == null) || (titleTextView == null) || (countTextView == null) || (titleContainer == null)) {
			return;
		}
		NavigationItem itemType = NavigationItem.getItemAt(settingsCache, groupPosition);
		int imageResId = 0;
		int expandMarkResId = 0;
		int titleResId = 0;
		// Stays 0 when itemCounts is null and for Folders, Tags, Settings and Premium, which
		// leaves the count text empty below.
		int itemCount = 0;
		switch (itemType)
		{
		case Notes: 
			if (itemCounts != null)
			{
				itemCount = itemCounts.getNotesCount();
				imageResId = R.drawable.ic_all_notes40;
				titleResId = R.string.drawer_title_notes;
			}
			else
			{
				imageResId = R.drawable.ic_all_notes40;
				titleResId = R.string.drawer_title_notes;
			}
			break;
		case Starred: 
			if (itemCounts != null)
			{
				itemCount = itemCounts.getStarredCount();
				imageResId = R.drawable.ic_starred40;
				titleResId = R.string.drawer_title_starred;
			}
			else
			{
				imageResId = R.drawable.ic_starred40;
				titleResId = R.string.drawer_title_starred;
			}
			break;
		case Reminders: 
			if (itemCounts != null)
			{
				itemCount = itemCounts.getRemindersCount();
				imageResId = R.drawable.ic_reminders40;
				titleResId = R.string.drawer_title_reminders;
			}
			else
			{
				imageResId = R.drawable.ic_reminders40;
				titleResId = R.string.drawer_title_reminders;
			}
			break;
		case Folders: 
			// Only Folders and Tags set an expand mark, so only they show the arrow; it flips with
			// the group's expanded state.
			expandMarkResId = isExpanded ? R.drawable.ic_expand_less24 : R.drawable.ic_expand_more24;
			imageResId = R.drawable.ic_folders40;
			titleResId = R.string.drawer_title_folders;
			break;
		case Tags: 
			expandMarkResId = isExpanded ? R.drawable.ic_expand_less24 : R.drawable.ic_expand_more24;
			imageResId = R.drawable.ic_tags40;
			titleResId = R.string.drawer_title_tags;
			break;
		case Trash: 
			if (itemCounts != null)
			{
				itemCount = itemCounts.getTrashCount();
				imageResId = R.drawable.ic_delete40;
				titleResId = R.string.drawer_title_trash;
			}
			else
			{
				imageResId = R.drawable.ic_delete40;
				titleResId = R.string.drawer_title_trash;
			}
			break;
		case Settings: 
			imageResId = R.drawable.ic_settings40;
			titleResId = R.string.drawer_title_settings;
			break;
		case Premium: 
			imageResId = R.drawable.ic_premium40;
			titleResId = R.string.drawer_title_premium;
			break;
		}
		ViewHelper.setImageResourceSafely(typeImageView, activity, imageResId);
		titleTextView.setText(activity.getString(titleResId));
		// Counts of zero or less show as empty text rather than "0".
		if (itemCount > 0) {
			countTextView.setText(itemCount + "");
		} else {
			countTextView.setText("");
		}
		if (expandMarkResId > 0)
		{
			expandMarkImageView.setVisibility(View.VISIBLE);
			ViewHelper.setImageResourceSafely(expandMarkImageView, activity, expandMarkResId);
		}
		else
		{
			expandMarkImageView.setVisibility(View.GONE);
		}
		// Folder and tag group rows click without the system sound; all other items play it.
		titleContainer.setSoundEffectsEnabled(!NavigationItem.isFolderOrTag(itemType));
		// The position lives in the view's tag because the listener below is attached once per
		// inflated view; a recycled row moved to another position must report its new one, not the
		// one captured at creation.
		titleContainer.setTag(R.id.group_position, Integer.valueOf(groupPosition));
		if (isConvertViewNew) {
			titleContainer.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Reads the position stored at the latest bind; a tag that is not an Integer
					// drops the click.
					Object tag = v.getTag(R.id.group_position);
					if ((tag instanceof Integer))
					{
						int position = ((Integer)tag).intValue();
						if (DrawerListAdapter.this.clickListener != null) {
							DrawerListAdapter.this.clickListener.onGroupClick(v, position, DrawerListAdapter.this.getGroupId(position));
						}
					}
				}
			});
		}
	}

	// Each item reads its own visibility setting, the same ones NavigationItem.getItemAt steps
	// over, so the group count matches the position mapping.
	private boolean isFoldersHidden()
	{
		return !AppPreferences.isNavigationDrawerFoldersVisible(settingsCache);
	}

	// Always hidden; the repository is still queried.
	private boolean isPremiumHidden()
	{
		notesRepository.isFirstRun();
		return true || (!AppPreferences.isNavigationDrawerPremiumVisible(settingsCache));
	}

	private boolean isStarredHidden()
	{
		return !AppPreferences.isNavigationDrawerStarredVisible(settingsCache);
	}

	private boolean isTrashHidden()
	{
		return !AppPreferences.isNavigationDrawerTrashVisible(settingsCache);
	}

	private boolean isRemindersHidden()
	{
		return !AppPreferences.isNavigationDrawerRemindersVisible(settingsCache);
	}

	private boolean isSettingsHidden()
	{
		return !AppPreferences.isNavigationDrawerSettingsVisible(settingsCache);
	}

	private boolean isTagsHidden()
	{
		return !AppPreferences.isNavigationDrawerTagsVisible(settingsCache);
	}

	/**
	 * Shared by folder, tag and unfiled rows: stores the id in the subtitle's tag, shows the title
	 * and count, and installs a fresh listener on each bind capturing this row's positions and id.
	 */
	private void bindRow(final int groupPosition, final int childPosition, ViewHolder view, final long id, String title, int noteCount)
	{
		view.subtitleView.setTag(Long.valueOf(id));
		view.subtitleView.setText(title);
		if (noteCount > 0) {
			view.countView.setText(noteCount + "");
		} else {
			view.countView.setText("");
		}
		view.container.setClickable(true);
		// Replaced on every bind, so a recycled view always reports the row it currently shows.
		view.container.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (DrawerListAdapter.this.clickListener != null) {
					DrawerListAdapter.this.clickListener.onChildClick(view, groupPosition, childPosition, id);
				}
			}
		});
	}

	private void bindFolderRow(int groupPosition, int childPosition, ViewHolder view, FolderCursor folder)
	{
		bindRow(groupPosition, childPosition, view, folder.getId(), FolderNames.getFolderName(folder), folder.getNoteCount());
	}

	private void bindTagRow(int groupPosition, int childPosition, ViewHolder view, TagCursor tag)
	{
		bindRow(groupPosition, childPosition, view, tag.getId(), tag.getName(), tag.getNoteCount());
	}

	private void bindUnfiledRow(int groupPosition, int childPosition, ViewHolder view, int unfiledCount)
	{
		// The unfiled row has no folder of its own and is reported with id 0.
		bindRow(groupPosition, childPosition, view, 0L, activity.getString(R.string.drawer_subtitle_unfiled), unfiledCount);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		// Children carry no object; callers identify rows by positions and by the id passed to the
		// click listener.
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		// A child's id is its position in the group, so the third row of any group has id 2.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		convertView = inflateChildView(convertView, parent);
		ViewHolder holder = getOrCreateViewHolder(convertView);
		// Child rows share one layout: the container holds name and count, while titleView is the
		// action line that subclasses use, hidden here.
		holder.container.setVisibility(View.VISIBLE);
		holder.titleView.setVisibility(View.GONE);
		// Only called when getChildrenCount reported children, so the matching list is non-null
		// here.
		if (NavigationItem.getItemAt(settingsCache, groupPosition) == NavigationItem.Folders)
		{
			// With 3 folders, positions 0 to 2 bind folders and position 3 is the unfiled row.
			if (childPosition < folderList.size()) {
				bindFolderRow(groupPosition, childPosition, holder, folderList.getItemAt(childPosition));
			} else {
				bindUnfiledRow(groupPosition, childPosition, holder, folderList.getUnfiledCount());
			}
		}
		else {
			// Any group other than Folders is treated as Tags, since no other group reports
			// children.
			bindTagRow(groupPosition, childPosition, holder, tagList.getItemAt(childPosition));
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		// One extra row after the folders holds unfiled notes; tags get no extra row. A null list
		// gives 0 children.
		if ((NavigationItem.getItemAt(settingsCache, groupPosition) == NavigationItem.Folders) && (folderList != null)) {
			return folderList.size() + 1;
		}
		if ((NavigationItem.getItemAt(settingsCache, groupPosition) == NavigationItem.Tags) && (tagList != null)) {
			return tagList.size();
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return null;
	}

	@Override
	public int getGroupCount()
	{
		// Starts from every NavigationItem value and subtracts one per hidden item. isPremiumHidden
		// always returns true, so the result is at most values().length - 1.
		int result = NavigationItem.values().length;
		if (isRemindersHidden()) {
			result--;
		}
		if (isStarredHidden()) {
			result--;
		}
		if (isFoldersHidden()) {
			result--;
		}
		if (isSettingsHidden()) {
			result--;
		}
		if (isTagsHidden()) {
			result--;
		}
		if (isTrashHidden()) {
			result--;
		}
		if (isPremiumHidden()) {
			result--;
		}
		return result;
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		// Group ids are positions, so an item's id changes when items above it are hidden.
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		activity.applyPendingUpdates();
		View rowView = convertView;
		// Inflates only without a recycled view; the new-view flag passed below lets bindMenuRow
		// attach the click listener once.
		if (convertView == null) {
			rowView = ViewHelper.inflateSafely(layoutInflater, R.layout.view_navigation_row, parent, false);
		}
		bindMenuRow(groupPosition, isExpanded, rowView, convertView == null);
		return rowView;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}

	protected View inflateChildView(View convertView, ViewGroup parent)
	{
		// A recycled view is returned as is; only a missing one is inflated.
		return convertView == null ? layoutInflater.inflate(R.layout.view_drawer_row, parent, false) : convertView;
	}

	/**
	 * Also used by subclasses; a holder field is null if the inflated layout lacks that id.
	 */
	protected ViewHolder getOrCreateViewHolder(View convertView)
	{
		Object tag = convertView.getTag();
		ViewHolder holder;
		// Reuses the holder kept in the view's tag; otherwise it looks up the four views and keeps them.
		if (tag == null)
		{
			holder = new ViewHolder();
			holder.container = ((LinearLayout)convertView.findViewById(R.id.container));
			holder.titleView = ((TextView)convertView.findViewById(R.id.action_text));
			holder.subtitleView = ((TextView)convertView.findViewById(R.id.subtitle_text));
			holder.countView = ((TextView)convertView.findViewById(R.id.count_text));
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)tag;
		}
		return holder;
	}

	public void setFolderList(FolderList folderList)
	{
		// Passing the current list does nothing; any other value, null included, closes the
		// previous list and redraws, so callers must not use a list after replacing it.
		if (this.folderList != folderList)
		{
			if (this.folderList != null) {
				this.folderList.close();
			}
			this.folderList = folderList;
			notifyDataSetChanged();
		}
	}

	public void setItemCounts(ItemCounts itemCounts)
	{
		// Counts are only swapped, never closed; the same instance skips the redraw.
		if (this.itemCounts != itemCounts)
		{
			this.itemCounts = itemCounts;
			notifyDataSetChanged();
		}
	}

	public void setTagList(SortedTagCursor tagList)
	{
		// Same ownership rule as setFolderList: the replaced cursor is closed before the new one
		// is shown.
		if (this.tagList != tagList)
		{
			if (this.tagList != null) {
				this.tagList.close();
			}
			this.tagList = tagList;
			notifyDataSetChanged();
		}
	}

	/**
	 * Cached view lookups for one child row, stored in the row view's tag by
	 * getOrCreateViewHolder.
	 */
	protected static class ViewHolder
	{
		LinearLayout container;
		TextView titleView;
		TextView subtitleView;
		TextView countView;
	}
}
