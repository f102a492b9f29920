/*
 * Turns a note cursor into sortable entries for a grouped, filtered list. refresh clears the time
 * range and month flags, rereads filter, grouping and sort settings for the launch source, and
 * loads the matching note ids while a search is active. Subclasses then call isHidden and
 * collectInto for each cursor row: collectInto records the month, widens the earliest and latest
 * times, and maps a comparable entry to the row's position and id. The entry classes each compare
 * by one key (reminder state, date, title, tag, folder, or folder then title), then fall back to
 * BaseEntry's date-then-id order.
 */
package app.calendar.events;

import android.content.Context;

import app.about.AppPreferences;
import app.about.FolderNames;
import app.search.ActionBroadcaster;
import app.core.AppManager;
import app.core.DateGroupPeriod;
import app.core.DateSortField;
import app.core.LaunchType;
import app.core.NavigationItem;
import app.core.NoteGrouping;
import app.core.SortDirection;
import app.notes.NoteCursor;
import app.ui.NoteListBase;
import app.util.LongArrayUtils;
import app.util.MathUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

public abstract class SortedNoteList extends NoteListBase {
	protected List sortedItems;
	/**
	 * Indexed by Calendar.MONTH, so index 0 is January and 11 is December; a flag is set when any
	 * collected note falls in that month.
	 */
	protected boolean[] monthsPresent = new boolean[12];
	private long earliestTime;
	private long latestTime;
	/**
	 * Taken once when the list is built, so every ReminderEntry is judged against the same
	 * instant.
	 */
	private long startTime;

	protected boolean searching = false;
	private Set matchingIds;

	protected NavigationItem listMode = AppPreferences.defaultNavigationDrawerView;
	protected long folderId = 0;
	protected long tagId = 0;

	protected DateGroupPeriod sortMode = AppPreferences.defaultNoteGroupBy;
	protected NoteGrouping groupMode = AppPreferences.defaultNoteSortBy;
	protected DateSortField dateKind = AppPreferences.defaultNoteSortByDate;
	protected SortDirection sortDirection = AppPreferences.defaultNoteSortByDirection;

	protected Collator collator;
	protected Context context;
	protected LaunchType source;
	protected NoteCursor notes;

	public SortedNoteList(Context context, LaunchType source, NoteCursor notes) {
		this.context = context;
		this.source = source;
		this.notes = notes;
		this.startTime = System.currentTimeMillis();
		this.sortedItems = new ArrayList(notes.getCount());
		this.collator = Collator.getInstance();
	}

	/**
	 * The extreme sentinels make the first collected time replace both bounds; while they remain,
	 * the getters return the current time.
	 */
	private void reset() {
		Arrays.fill(monthsPresent, false);
		earliestTime = Long.MAX_VALUE;
		latestTime = Long.MIN_VALUE;
	}

	/**
	 * Only this choice fixes the order of the list, since each entry class compares differently.
	 * Reminder view without search always sorts by reminder state.
	 */
	private Object createEntry() {
		if (listMode == NavigationItem.Reminders && !searching) {
			return new ReminderEntry(notes, dateKind, sortDirection, startTime);
		} else if (listMode != NavigationItem.Folders || searching) {
			switch (groupMode) {
				case Date:
					return new DateEntry(notes, dateKind, sortDirection);
				case Folder:
					return new FolderEntry(notes, dateKind, sortDirection);
				case Tag:
					return new TagEntry(notes, dateKind, sortDirection);
				case Title:
					return new TitleEntry(notes, dateKind, sortDirection, collator);
				case FolderAndTitle:
					return new FolderAndTitleEntry(notes, dateKind, sortDirection, collator);
				default:
					return null;
			}
		} else {
			// In folder view without search only one folder's notes are shown, so folder grouping
			// falls back to date and folder-and-title to title.
			switch (groupMode) {
				case Folder:
				case Date:
					return new DateEntry(notes, dateKind, sortDirection);
				case Tag:
					return new TagEntry(notes, dateKind, sortDirection);
				case Title:
				case FolderAndTitle:
					return new TitleEntry(notes, dateKind, sortDirection, collator);
				default:
					return null;
			}
		}
	}

	private void loadMatchingIds() {
		matchingIds = AppManager.getInstance().getSettingsFor(source).getNoteIdsForQuery(
				ActionBroadcaster.getInstance().getSearchText(source), AppPreferences.getSearchType());
	}

	private void readSettings() {
		searching = ActionBroadcaster.getInstance().isSearchActive(source);
		// listMode is assigned inside this expression before the tagId line reads it, so the order
		// of these two statements matters.
		folderId = (listMode = AppPreferences.getNavigationDrawerView(source)) == NavigationItem.Folders ?
				AppPreferences.getNavigationDrawerFolderId(source) : 0;
		tagId = listMode == NavigationItem.Tags ? AppPreferences.getNavigationDrawerTagId(source) : 0;
		sortMode = AppPreferences.getNoteGroupBy(source);
		groupMode = AppPreferences.getNoteSortBy(source);
		dateKind = AppPreferences.getNoteSortByDate(source);
		sortDirection = AppPreferences.getNoteSortByDateDirection(source);
	}

	public long getLatestTime() {
		// With no notes collected this returns the current time rather than the sentinel.
		return latestTime != Long.MIN_VALUE ? latestTime : Calendar.getInstance().getTimeInMillis();
	}

	public long getEarliestTime() {
		return earliestTime != Long.MAX_VALUE ? earliestTime : Calendar.getInstance().getTimeInMillis();
	}

	public int getCount() {
		return sortedItems != null ? sortedItems.size() : 0;
	}

	public long[] getIds() {
		return sortedItems != null ? LongArrayUtils.toLongArray(sortedItems) : new long[0];
	}

	public long[] findIdsBetween(final long startMillis, final long endMillis) {
		ArrayList list = new ArrayList();
		iterateRows(new NoteListBase.RowVisitor() {
			@Override
			public void visit(Object item) {
				visitNote((NoteCursor) item);
			}

			public void visitNote(NoteCursor note) {
				Calendar calendar = dateKind == DateSortField.Created ? note.getDateCreated() : note.getDateUpdated();
				// Both bounds are inclusive, and the date tested follows the same
				// created-or-updated setting as the sort.
				if (calendar.getTimeInMillis() >= startMillis && calendar.getTimeInMillis() <= endMillis) {
					list.add(note.getId());
				}
			}
		});
		return LongArrayUtils.toLongArray(list);
	}

	public boolean[] getMonthsPresent() {
		return monthsPresent;
	}

	/**
	 * Reads the row the cursor currently points to. A search overrides the view filter, and
	 * matchingIds is only loaded by refresh, so refresh must run before this.
	 */
	protected boolean isHidden() {
		boolean hidden = true;
		if (searching) {
			return !matchingIds.contains(notes.getId());
		}
		switch (listMode) {
			case Notes:
				return notes.isTrashed();
			case Starred:
				// Every view except Notes and Trash also hides trashed notes; Notes returns early
				// with just the trash test.
				hidden = !notes.isTrashed() && notes.isStarred() ? false : true;
				break;
			case Reminders:
				hidden = !notes.isTrashed() && notes.getReminderMillis() != 0 ? false : true;
				break;
			case Folders:
				hidden = !notes.isTrashed() && notes.getFolderId() == folderId ? false : true;
				break;
			case Tags:
				hidden = !notes.isTrashed() && notes.hasTag(tagId) ? false : true;
				break;
			case Trash:
				hidden = !notes.isTrashed();
				break;
			default:
				hidden = false;
				break;
		}
		return hidden;
	}

	/**
	 * reset comes first so old ranges do not leak into the new pass, and settings are read before
	 * the search ids because loadMatchingIds depends on searching.
	 */
	public void refresh() {
		reset();
		readSettings();
		if (searching) {
			loadMatchingIds();
		}
	}

	protected void collectInto(NoteListBase.IndexMap into) {
		// Any dateKind other than Created uses the updated date, matching BaseEntry.
		Calendar cal = dateKind == DateSortField.Created ? notes.getDateCreated() : notes.getDateUpdated();
		monthsPresent[cal.get(Calendar.MONTH)] = true;
		// createEntry reads the same cursor row, so this must run while the cursor still points at
		// the note being collected.
		into.put(createEntry(), new NoteListBase.PositionEntry(notes.getPosition(), notes.getId()));
		long time = cal.getTimeInMillis();
		if (earliestTime > time) {
			earliestTime = time;
		}
		if (latestTime < time) {
			latestTime = time;
		}
	}

	/**
	 * Orders notes for the reminder view: hasNoReminder holds the cursor's marked-as-done flag,
	 * and isPastReminder is true when the note is not done and its reminder time is later than the
	 * list's start time.
	 */
	private static class ReminderEntry extends BaseEntry implements Comparable {
		private final boolean hasNoReminder;
		private final boolean isPastReminder;
		private final long reminderTime;

		public ReminderEntry(NoteCursor cursor, DateSortField dateSortField, SortDirection sortDirection, long now) {
			super(cursor, dateSortField, sortDirection);
			reminderTime = cursor.getReminderMillis();
			hasNoReminder = cursor.isMarkedAsDone();
			isPastReminder = !hasNoReminder && cursor.getReminderMillis() > now;
		}

		/**
		 * Done notes sort last, and entries with isPastReminder true follow those without it.
		 * Within the first group times run newest first, within the second ascending: with start
		 * time 1000, reminders 800 and 500 order 800 then 500, while 1200 and 1500 order 1200 then
		 * 1500.
		 */
		public int compareWithReminder(ReminderEntry rem) {
			int diff = 1;
			if (hasNoReminder != rem.hasNoReminder) {
				return hasNoReminder ? diff : -diff;
			}
			if (isPastReminder != rem.isPastReminder) {
				return isPastReminder ? diff : -diff;
			}
			diff = MathUtils.compareLongs(reminderTime, rem.reminderTime);
			if (!isPastReminder) {
				diff = -diff;
			}
			if (diff == 0) {
				diff = compareWithBase(rem);
			}
			return diff;
		}

		@Override
		public int compareTo(Object rhs) {
			return compareWithReminder((ReminderEntry) rhs);
		}
	}

	private static class DateEntry extends BaseEntry implements Comparable {
		public DateEntry(NoteCursor cursor, DateSortField dateSortField, SortDirection sortDirection) {
			super(cursor, dateSortField, sortDirection);
		}

		public int compareWithDate(DateEntry it) {
			return compareWithBase(it);
		}

		@Override
		public int compareTo(Object rhs) {
			return compareWithDate((DateEntry) rhs);
		}
	}

	private static class TitleEntry extends BaseEntry implements Comparable {
		private final String titleText;
		private final Collator titleCollator;

		public TitleEntry(NoteCursor cursor, DateSortField dateSortField, SortDirection sortDirection, Collator collator) {
			super(cursor, dateSortField, sortDirection);
			titleText = cursor.getTitle();
			titleCollator = collator;
		}

		public int compareWithTitle(TitleEntry it) {
			int diff;
			// Notes with empty titles sort after titled ones; titled ones use the locale collator
			// and then fall back to date and id.
			if (titleText.isEmpty() != it.titleText.isEmpty()) {
				return titleText.isEmpty() ? 1 : -1;
			}
			diff = titleCollator.compare(titleText, it.titleText);
			if (diff == 0) {
				diff = compareWithBase(it);
			}
			return diff;
		}

		@Override
		public int compareTo(Object rhs) {
			return compareWithTitle((TitleEntry) rhs);
		}
	}

	private static class TagEntry extends BaseEntry implements Comparable {
		private final String tagName;

		public TagEntry(NoteCursor cursor, DateSortField dateSortField, SortDirection sortDirection) {
			super(cursor, dateSortField, sortDirection);
			tagName = cursor.getTagNames();
		}

		public int compareWithTag(TagEntry it) {
			int diff;
			if (tagName.isEmpty() != it.tagName.isEmpty()) {
				return tagName.isEmpty() ? 1 : -1;
			}
			// Tag and folder names use String.compareTo, so unlike titles they order by UTF-16
			// code units and case-sensitively.
			diff = tagName.compareTo(it.tagName);
			if (diff == 0) {
				diff = compareWithBase(it);
			}
			return diff;
		}

		@Override
		public int compareTo(Object rhs) {
			return compareWithTag((TagEntry) rhs);
		}
	}

	private static class FolderEntry extends BaseEntry implements Comparable {
		private final String folderName;

		public FolderEntry(NoteCursor cursor, DateSortField dateSortField, SortDirection sortDirection) {
			super(cursor, dateSortField, sortDirection);
			folderName = FolderNames.getFolderName(cursor);
		}

		public int compareWithFolder(FolderEntry it) {
			int diff;
			if (folderName.isEmpty() != it.folderName.isEmpty()) {
				return folderName.isEmpty() ? 1 : -1;
			}
			diff = folderName.compareTo(it.folderName);
			if (diff == 0) {
				diff = compareWithBase(it);
			}
			return diff;
		}

		@Override
		public int compareTo(Object rhs) {
			return compareWithFolder((FolderEntry) rhs);
		}
	}

	private static class FolderAndTitleEntry extends BaseEntry implements Comparable {
		private final String folderKey;
		private final Collator titleCollator;
		private final String titleKey;

		public FolderAndTitleEntry(NoteCursor cursor, DateSortField dateSortField, SortDirection sortDirection, Collator collator) {
			super(cursor, dateSortField, sortDirection);
			folderKey = FolderNames.getFolderName(cursor);
			titleKey = cursor.getTitle();
			titleCollator = collator;
		}

		/**
		 * Empty folder names sort last, then names compare. Only when the folder names match do
		 * titles decide, again with empty titles last and the collator for the rest, then date and
		 * id.
		 */
		public int compareWithFolderAndTitle(FolderAndTitleEntry it) {
			int diff;
			if (folderKey.isEmpty() != it.folderKey.isEmpty()) {
				return folderKey.isEmpty() ? 1 : -1;
			}
			diff = folderKey.compareTo(it.folderKey);
			if (diff == 0) {
				if (titleKey.isEmpty() != it.titleKey.isEmpty()) {
					diff = titleKey.isEmpty() ? 1 : -1;
				} else {
					diff = titleCollator.compare(titleKey, it.titleKey);
					if (diff == 0) {
						diff = compareWithBase(it);
					}
				}
			}
			return diff;
		}

		@Override
		public int compareTo(Object rhs) {
			return compareWithFolderAndTitle((FolderAndTitleEntry) rhs);
		}
	}

	private static abstract class BaseEntry {
		private final long entryDate;
		private final long entryId;
		private final SortDirection entrySortDirection;

		public BaseEntry(NoteCursor cursor, DateSortField dateSortField, SortDirection sortDirection) {
			entryId = cursor.getId();
			entrySortDirection = sortDirection;
			if (dateSortField == DateSortField.Created) {
				entryDate = cursor.getDateCreatedMillis();
			} else {
				entryDate = cursor.getDateUpdatedMillis();
			}
		}

		/**
		 * Dates sort newest first unless the direction is OldestFirst: dates 200 and 100 give -1,
		 * putting 200 first, and the flip puts 100 first. Equal dates fall back to ascending id in
		 * either direction, so distinct notes never compare as equal.
		 */
		protected int compareWithBase(BaseEntry other) {
			int diff = -MathUtils.compareLongs(entryDate, other.entryDate);
			if (diff == 0) {
				diff = MathUtils.compareLongs(entryId, other.entryId);
			} else if (entrySortDirection == SortDirection.OldestFirst) {
				diff = -diff;
			}
			return diff;
		}
	}

}
