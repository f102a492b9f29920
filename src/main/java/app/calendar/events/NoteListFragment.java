/*
 * Base fragment for note lists that load through loader 0, an EventCursorLoader whose current
 * adapter holds the sorted notes. onAttach takes the activity as SelectionListener when it
 * implements it. onCreateView inflates the subclass layout, and onActivityCreated then sets up the
 * list, title and subclass adapter before starting the load. showLoading hides the list behind a
 * progress container, and onDataLoaded brings it back. Selection lives in a set of note ids plus
 * parallel multisets of per-note flags, kept in step by toggleSelection and clearSelection so that
 * the count queries describe the current selection.
 */
package app.calendar.events;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;

import app.R;
import app.search.ActionBroadcaster;
import app.core.LaunchType;
import app.ui.BaseFragment;
import app.util.FontProvider;
import app.util.LongArrayUtils;
import app.util.Multiset;
import app.util.ViewHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

public abstract class NoteListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks,
		AdapterView.OnItemLongClickListener {
	protected SelectionListener listener;
	protected boolean showAll = true;

	/**
	 * selectedIds and the five multisets change together: each toggle adds or removes one value
	 * per note in every one of them, so for example countStarred reports how many selected notes
	 * were starred when toggled.
	 */
	protected HashSet selectedIds = new HashSet();
	protected Multiset folderIds = new Multiset();
	protected Multiset reminderFlags = new Multiset();
	protected Multiset starredFlags = new Multiset();
	protected Multiset doneReminderFlags = new Multiset();
	protected Multiset openReminderFlags = new Multiset();
	
	public interface SelectionListener {
		void onSelectionCountChanged(int count);

		void onRefreshChanged(boolean loading);
		
		void onListReady();
	}

	/**
	 * The row binder stores these values as tags on the row's subviews. The casts unbox them, so
	 * each tag must hold a value of the matching type.
	 */
	private long readFolderId(View view) {
		return (long) view.findViewById(R.id.category_folder).getTag();
	}

	private void showList() {
		View listView = getListView();
		if (listView != null) {
			listView.setVisibility(View.VISIBLE);
		}
		View root = getView();
		if (root != null) {
			root.findViewById(R.id.list_empty_progress_container).setVisibility(View.GONE);
		}
	}
	
	protected ListView getListView() {
		View root = getView();
		return root != null ? (ListView) root.findViewById(android.R.id.list) : null;
	}
	
	/**
	 * A loader that exists but has been reset is restarted. Otherwise initLoader reuses an
	 * existing loader with its data or creates one with this fragment as callbacks.
	 */
	private void startLoading() {
		showLoading();
		EventCursorLoader loader = getLoader2();
		if (loader != null && loader.isReset()) {
			LoaderManager manager = getLoaderManager();
			manager.restartLoader(0, null, this);
		} else {
			LoaderManager manager = getLoaderManager();
			manager.initLoader(0, null, this);
		}
		if (listener != null) {
			listener.onRefreshChanged(true);
		}
	}

	/**
	 * Only rows laid out with the left block (the checkable note rows) can be selected; other rows
	 * lack it.
	 */
	private boolean hasCheckMark(View view) {
		return view.findViewById(R.id.left_block) != null;
	}

	private void setUpList() {
		getListView().setEmptyView(getEmptyTextView());
		getListView().setOnItemLongClickListener(this);
		try {
			// The dimension is negated, so a positive value makes the divider height negative and
			// adjacent rows overlap by that many pixels. Any exception leaves the list's default
			// divider.
			getListView().setDividerHeight(-getActivity().getResources().getDimensionPixelSize(R.dimen.divider_neg));
		} catch (Exception e) {
		}
	}
	
	private void setUpTitle() {
		// The header is shown only when the list is opened to pick a note for a widget.
		if (launchType == LaunchType.WidgetSelectNote) {
			getHeaderView().setTypeface(FontProvider.getRobotoCondensedBold());
			getHeaderView().setVisibility(View.VISIBLE);
		}
	}

	private void updateEmptyText() {
		if (ActionBroadcaster.getInstance().isSearchActive(launchType)) {
			getEmptyTextView().setText(getString(R.string.no_items_match_search));
		} else {
			getEmptyTextView().setText(getString(R.string.no_notes));
		}
	}

	private void updateCount(int count) {
	}

	protected EventCursorLoader getLoader2() {
		// The cast goes through Loader because the loader manager returns it with a different
		// generic type; the result is null before the loader is first created.
		return (EventCursorLoader) (Loader) getLoaderManager().getLoader(0);
	}

	/**
	 * Defaults to now, and once a list is loaded takes the latest note time collected by the
	 * adapter; getEndCalendar takes the earliest.
	 */
	public Calendar getStartCalendar() {
		Calendar startCal = Calendar.getInstance();
		EventCursorLoader loader = getLoader2();
		if (loader != null && loader.getCurrentAdapter() != null) {
			startCal.setTimeInMillis(loader.getCurrentAdapter().getLatestTime());
		}
		return startCal;
	}

	public Calendar getEndCalendar() {
		Calendar endCal = Calendar.getInstance();
		EventCursorLoader loader = getLoader2();
		if (loader != null && loader.getCurrentAdapter() != null) {
			endCal.setTimeInMillis(loader.getCurrentAdapter().getEarliestTime());
		}
		return endCal;
	}

	public int getCount() {
		EventCursorLoader loader = getLoader2();
		return (loader == null || loader.getCurrentAdapter() == null) ? 0 : loader.getCurrentAdapter().getCount();
	}

	public long readNoteIdFromView(View view) {
		return (long) view.findViewById(R.id.left_block).getTag();
	}

	private boolean readStarredTag(View view) {
		return (boolean) view.findViewById(R.id.favorite_inlist).getTag();
	}

	private boolean readReminderDoneTag(View view) {
		return (boolean) view.findViewById(R.id.reminder_done_inlist).getTag();
	}

	private boolean readReminderTag(View view) {
		return (boolean) view.findViewById(R.id.reminder).getTag();
	}
	
	public long[] getSelectedIds() {
		EventCursorLoader loader = getLoader2();
		// This returns the id of every row in the loaded adapter in sorted order, not only the
		// selected ones; getSelectedIdsInList uses it as the displayed set.
		return (loader == null || loader.getCurrentAdapter() == null) ? new long[0] : loader.getCurrentAdapter().getIds();
	}

	public long[] getIdsBetween(Calendar startCal, Calendar endCal) {
		EventCursorLoader loader = getLoader2();
		return (loader == null || loader.getCurrentAdapter() == null) ?
				new long[0] : loader.getCurrentAdapter().findIdsBetween(startCal.getTimeInMillis(), endCal.getTimeInMillis());
	}

	public TextView getHeaderView() {
		return getView() != null ? (TextView) getView().findViewById(R.id.header_textview) : null;
	}

	public int countWithoutReminder() {
		return reminderFlags.getCount(false);
	}

	public int getSelectedCount() {
		return selectedIds.size();
	}

	public int getItemCount() {
		return folderIds.size();
	}

	public long[] getSelectedFolderIds() {
		return LongArrayUtils.toLongArray(folderIds.getElements());
	}

	public long[] getAllSelectedIds() {
		return getSelectedIdsInList(false);
	}

	/**
	 * With the flag set, the result keeps only selected ids that are in the loaded list, in list
	 * order: selected {5, 9} with rows [9, 3] gives [9]. Without it, every selected id is returned
	 * in set order.
	 */
	public long[] getSelectedIdsInList(boolean onlyIfDisplayed) {
		if (onlyIfDisplayed) {
			long[] checked = getSelectedIds();
			ArrayList selected = new ArrayList(selectedIds.size());
			for (long id : checked) {
				if (selectedIds.contains(id)) {
					selected.add(id);
				}
			}
			return LongArrayUtils.toLongArray(selected);
		}
		return LongArrayUtils.toLongArray(selectedIds);
	}

	public int countWithReminder() {
		return reminderFlags.getCount(true);
	}

	public int countDoneReminders() {
		return doneReminderFlags.getCount(true);
	}

	public int countOpenReminders() {
		return openReminderFlags.getCount(true);
	}
	public int countStarred() {
		return starredFlags.getCount(true);
	}

	public int countUnstarred() {
		return starredFlags.getCount(false);
	}
	
	protected abstract int getLayoutResId();
	
	/**
	 * True while the progress container is visible, meaning showLoading was called and no data has
	 * arrived since.
	 */
	public boolean isEmptyVisible() {
		View view = getView();
		if (view != null) {
			View emptyView = getView().findViewById(R.id.list_empty_progress_container);
			return emptyView != null && emptyView.getVisibility() == View.VISIBLE;
		}
		return false;
	}

	/**
	 * Both the spinner and the empty-state text are cleared here; the empty text is chosen before
	 * showList so the list's empty view shows the search or no-notes message.
	 */
	public void onDataLoaded(Loader loader, Cursor cursor) {
		EventCursorLoader cl = (EventCursorLoader) loader;
		if (cl.getCurrentAdapter() != null) {
			updateCount(cl.getCurrentAdapter().getCount());
		}
		updateEmptyText();
		showList();
	}

	public void scrollToTop() {
		getListView().setSelection(0);
	}

	public void showLoading() {
		View listView = getListView();
		if (listView != null) {
			listView.setVisibility(View.GONE);
		}

		View root = getView();
		if (root != null) {
			root.findViewById(R.id.list_empty_text_view).setVisibility(View.GONE);
			root.findViewById(R.id.list_empty_progress_container).setVisibility(View.VISIBLE);
		}
	}

	public void toggleSelection(View view) {
		long selectedId = readNoteIdFromView(view);
		long folderId = readFolderId(view);
		boolean starred = readStarredTag(view);
		boolean hasReminder = readReminderTag(view);
		boolean reminderDone = readReminderDoneTag(view);
		if (!selectedIds.contains(selectedId)) {
			selectedIds.add(selectedId);
			folderIds.add(folderId);
			reminderFlags.add(hasReminder);
			starredFlags.add(starred);
			// The two reminder flags split notes that have a reminder: hasReminder true with
			// reminderDone false adds false to the done multiset and true to the open one, while a
			// note without a reminder adds false to both.
			doneReminderFlags.add(hasReminder && reminderDone);
			openReminderFlags.add(hasReminder && !reminderDone);
		} else {
			selectedIds.remove(selectedId);
			folderIds.remove(folderId);
			reminderFlags.remove(hasReminder);
			starredFlags.remove(starred);
			doneReminderFlags.remove(hasReminder && reminderDone);
			openReminderFlags.remove(hasReminder && !reminderDone);
		}
		// Rows are redrawn so that their check state follows selectedIds.
		getListView().invalidateViews();
		if (listener != null) {
			listener.onSelectionCountChanged(selectedIds.size());
		}
	}

	/**
	 * Changing the filter always restarts the loader so that it queries again with the new value,
	 * and shows the spinner until onDataLoaded.
	 */
	public void setShowAll(boolean showAll) {
		this.showAll = showAll;
		showLoading();
		LoaderManager manager = getLoaderManager();
		manager.restartLoader(0, null, this);
		if (listener != null) {
			listener.onRefreshChanged(true);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Retaining the instance keeps the selection set and multisets across configuration
		// changes.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		setUpList();
		setUpTitle();
		// The list and title are set up before the adapter so the empty view and long-click
		// handler exist before loading starts.
		setUpAdapter();
		startLoading();
	}
	
	protected abstract void setUpAdapter();
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof SelectionListener) {
			listener = (SelectionListener) activity;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return ViewHelper.inflateSafely(inflater, getLayoutResId(), container, false);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}
	
	@Override
	public boolean onItemLongClick(AdapterView adapterView, View view, int position, long rowid) {
		// Long clicks toggle selection only on checkable rows and never in widget note-picking
		// mode.
		if (launchType != LaunchType.WidgetSelectNote && hasCheckMark(view)) {
			toggleSelection(view);
			if (listener != null) {
				listener.onSelectionCountChanged(selectedIds.size());
			}
		}
		// Returning true consumes every long click, so no ordinary click follows it.
		return true;
	}

	protected TextView getEmptyTextView() {
		return getView() != null ? (TextView) getView().findViewById(R.id.list_empty_text_view) : null;
	}

	public void clearSelection() {
		selectedIds.clear();
		folderIds.clear();
		reminderFlags.clear();
		starredFlags.clear();
		doneReminderFlags.clear();
		openReminderFlags.clear();
		AbsListView listView = getListView();
		if (listView != null) {
			listView.invalidateViews();
		}
	}

	public FloatingActionButton getFab() {
		return getView() != null ? (FloatingActionButton) getView().findViewById(R.id.big_fab) : null;
	}
}
