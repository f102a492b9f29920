/*
 * Shows an anchored, modal list popup of grouping and sorting choices for the notes list. The item
 * list is built once at construction from the current drawer view and search state; show sizes the
 * popup to its widest row, scaled per language, before displaying it. A click dismisses the popup
 * and, by position, reports an expand mode to the ExpandModeListener, reports a grouping, date
 * field and direction to the SortListener, or opens the sort dialog. Both listeners must be set
 * before the user can pick, since they are called without null checks.
 */
package app.ui2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;

import app.about.AppPreferences;
import app.core.DateSortField;
import app.core.ExpandMode;
import app.core.LaunchType;
import app.core.NavigationItem;
import app.core.NoteGrouping;
import app.core.SortDirection;
import app.ui.BaseToolbarActivity;
import app.util.StringUtils;

import app.search.ActionBroadcaster;

import java.util.Locale;

public class SortMenuPopup extends ListPopupWindow implements AdapterView.OnItemClickListener
{
	private final BaseToolbarActivity activity;
	private final LaunchType settingsCache;
	private final SortItemAdapter adapter;
	private SortListener sortListener;
	private ExpandModeListener modeListener;
	private ViewGroup measureContainer;

	public SortMenuPopup(BaseToolbarActivity activity, View anchorView) {
		super(activity);
		activity.applyPendingUpdates();
		this.activity = activity;
		this.settingsCache = LaunchType.getLaunchType(activity);
		// Items are fixed here; later changes to the drawer view or search state show only in a
		// newly built popup.
		this.adapter = new SortItemAdapter(activity, buildItems(activity));
		setAdapter(this.adapter);
		setAnchorView(anchorView);
		setModal(true);
		setOnItemClickListener(this);
	}

	// Widens the measured popup for languages with longer labels.
	private double getLanguageScale() {
		String language = Locale.getDefault().getLanguage();
		if ((language.equalsIgnoreCase("es")) || (language.equalsIgnoreCase("bg"))) {
			return 1.05D;
		}
		if ((language.equalsIgnoreCase("it")) || (language.equalsIgnoreCase("hu"))) {
			return 1.1D;
		}
		if ((language.equalsIgnoreCase("fr")) || (language.equalsIgnoreCase("pt")) || (language.equalsIgnoreCase("sk")) || (language.equalsIgnoreCase("tr"))) {
			return 1.15D;
		}
		if ((language.equalsIgnoreCase("de")) || (language.equalsIgnoreCase("cs"))) {
			return 1.2D;
		}
		if ((language.equalsIgnoreCase("pl")) || (language.equalsIgnoreCase("ru")) || (language.equalsIgnoreCase("uk")) || (language.equalsIgnoreCase("sv"))) {
			return 1.25D;
		}
		if (language.equalsIgnoreCase("in")) {
			return 1.35D;
		}
		// Any language not listed, English included, gets the widest factor.
		return 1.5D;
	}

	private String[] buildItems(Context context)
	{
		// In the Reminders view outside search only the header and the two expand choices are
		// offered, so positions 3 to 7 in onItemClick cannot occur.
		if ((NavigationItem.Reminders == AppPreferences.getNavigationDrawerView(settingsCache)) && (!ActionBroadcaster.getInstance().isSearchActive(settingsCache)))
		{
			return StringUtils.getStrings(context, new int[] {
					R.string.groups, 
					R.string.expand_all, 
					R.string.collapse_all });
		}
		// The order matters: onItemClick and isHeaderPosition depend on these indices, with
		// headers at 0 and 4.
		String[] items = StringUtils.getStrings(context, new int[] {
				R.string.groups, 
				R.string.expand_all, 
				R.string.collapse_all, 
				R.string.groups_default, 
				R.string.sort_by, 
				R.string.date_created, 
				R.string.date_updated, 
				R.string.sort_more });

		return items;
	}

	private int measureMaxWidth(SortItemAdapter adapter)
	{
		View view = null;
		int maxWidth = 0;
		int count = adapter.getCount();
		// Mode 0 is UNSPECIFIED, so each row reports its natural width.
		int width = View.MeasureSpec.makeMeasureSpec(0, 0);
		int height = View.MeasureSpec.makeMeasureSpec(0, 0);
		for (int i = 0; i < count; i++)
		{
			// A parent is created once so inflated rows get layout params; the same container is
			// reused on later shows.
			if (this.measureContainer == null) {
				this.measureContainer = new FrameLayout(this.activity);
			}
			view = adapter.getView(i, view, this.measureContainer);
			view.measure(width, height);
			maxWidth = Math.max(maxWidth, view.getMeasuredWidth());
		}
		// Example: a widest row of 200 px in German gives 200 × 1.2 = 240 px; the cast drops any
		// fraction.
		return (int) (maxWidth * getLanguageScale());
	}

	private void notifySort(DateSortField dateSortField)
	{
		// Only in the Folders view outside search can grouping by folder be chosen, when the
		// stored sort-by value has ordinal 1 or 4; every other case groups by date. The direction
		// always comes from preferences.
		if ((NavigationItem.Folders == AppPreferences.getNavigationDrawerView(settingsCache)) && (!ActionBroadcaster.getInstance().isSearchActive(settingsCache))) {
			switch (AppPreferences.getNoteSortBy(settingsCache).ordinal())
			{
			case 1: 
			case 4: 
				this.sortListener.onSortSelected(NoteGrouping.Folder, dateSortField, AppPreferences.getNoteSortByDateDirection(settingsCache));
				break;
			default: 
				this.sortListener.onSortSelected(NoteGrouping.Date, dateSortField, AppPreferences.getNoteSortByDateDirection(settingsCache));
			}
		} else {
			this.sortListener.onSortSelected(NoteGrouping.Date, dateSortField, AppPreferences.getNoteSortByDateDirection(settingsCache));
		}
	}

	public void setModeListener(ExpandModeListener modeListener)
	{
		this.modeListener = modeListener;
	}

	public void setSortListener(SortListener sortListener)
	{
		this.sortListener = sortListener;
	}

	@Override
	public void show()
	{
		// Width is measured again on each show, so it follows the current locale.
		setContentWidth(measureMaxWidth(this.adapter));
		super.show();
	}

	@Override
	public void dismiss()
	{
		super.dismiss();
		// Clears the listener so item clicks stop reaching this popup after dismissal.
		setOnItemClickListener(null);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		// While the activity is locked, clicks are ignored and the popup stays open.
		if (!this.activity.isLocked())
		{
			// Dismissed before dispatch, so listeners run with the popup already closed.
			dismiss();
			switch (position)
			{
			case 1: 
				this.modeListener.onExpandModeSelected(ExpandMode.ExpandAll);
				break;
			case 2: 
				this.modeListener.onExpandModeSelected(ExpandMode.CollapseAll);
				break;
			case 3: 
				// The row after collapse-all reports ExpandMode.None.
				this.modeListener.onExpandModeSelected(ExpandMode.None);
				break;
			case 5: 
				notifySort(DateSortField.Created);
				break;
			case 6: 
				notifySort(DateSortField.Updated);
				break;
			case 7: 
				// The dialog opens only when the activity allows the action; the popup is closed
				// either way.
				if (activity.isActionAllowed()) {
					SortDialog.newInstance().show(this.activity.getFragmentManager(), "sortBy");
				}
				break;
			// The headers at 0 and 4 are disabled, and if they are reached anyway they do nothing.
			case 0: default: 
				break;
			}
		}
	}

	public static abstract interface ExpandModeListener
	{
		public abstract void onExpandModeSelected(ExpandMode expandMode);
	}

	public static abstract interface SortListener
	{
		public abstract void onSortSelected(NoteGrouping noteGrouping, DateSortField dateSortField, SortDirection sortDirection);
	}

	private static class SortItemAdapter extends ArrayAdapter<String>
	{
		private final LayoutInflater inflater;

		public SortItemAdapter(Context context, String[] items) {
			super(context, 0, items);
			this.inflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		}

		// Positions 0 and 4 are section headers.
		private boolean isHeaderPosition(int position) {
			return (position == 0) || (position == 4);
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			// Tells the list that some rows are disabled, so it consults isEnabled for each
			// position.
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView result;
			if (isHeaderPosition(position)) {
				// Headers use the platform category layout; every row is inflated new, and
				// convertView is not reused.
				result = (TextView)this.inflater.inflate(android.R.layout.preference_category, parent, false);
			} else {
				result = (TextView)this.inflater.inflate(R.layout.view_sort_item, parent, false);
			}
			result.setText((CharSequence)getItem(position));
			return result;
		}

		@Override
		public boolean isEnabled(int position)
		{
			return !isHeaderPosition(position);
		}
	}
}
