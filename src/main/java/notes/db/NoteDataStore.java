/*
 * Implements the notes repository on one writable SQLite database by delegating to table DAOs that
 * are all built from the same helper. Note, folder, tag and reminder writes that touch several
 * tables run in a transaction on the shared handle. On SQLException they log, roll back and report
 * -1 or false. Many of these writes also store a freshly generated version number through
 * propertyDao in the same transaction. Reminder changes reach the stored NoteChangeListener only
 * after the transaction has ended. The remaining methods are one-line forwards to the settings,
 * security, preference and version stores, plus a few raw SQL queries built with MessageFormat.
 */
package notes.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import app.about.NoteFormatter;
import app.about.YearQuarter;
import app.core.AppLockDelay;
import app.core.BackupMode;
import app.core.BackupStatus;
import app.core.LockType;
import app.core.SearchMode;
import app.core.SyncFrequency;
import app.notes.Entity;
import app.notes.Folder;
import app.notes.FolderCursor;
import app.notes.Note;
import app.notes.NoteCursor;
import app.notes.Reminder;
import app.notes.Tag;
import app.notes.TagCursor;
import app.search.SearchQueryParser;
import app.util.IdGenerator;
import app.util.Logger2;
import app.util.PagedCursorQuery;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract, yet no method here is abstract; every repository call is answered by one of the DAO
 * fields below or by raw SQL on db.
 */
public abstract class NoteDataStore implements NotesRepository {
	/**
	 * Opened once in the constructor and used for raw queries and for every
	 * beginTransaction/endTransaction pair in this class. The DAOs get only dbHelper, so a
	 * transaction begun here covers their writes only if they write through this same connection.
	 */
	private final SQLiteDatabase db;

	private final NoteDao noteDao;
	private final DeletedNoteTable noteTrashDao;
	protected final FolderDao folderDao;
	private final DeletedFolderTable folderTrashDao;
	private final NoteFolderDao noteFolderDao;
	private final TagStore tagDao;
	private final DeletedTagTable tagTrashDao;
	private final NoteTagDao noteTagDao;
	private final ReminderDao reminderDao;
	private final SyncVersionStore propertyDao;
	private final SyncInfoStore settingsDao;
	private final SecurityDao preferenceDao;
	private final PreferenceDao appPrefDao;

	/**
	 * Protected and not final, so a subclass can reach or replace the helper; the DAOs above keep
	 * the helper they were built with.
	 */
	protected DatabaseOpenHelper dbHelper;

	/**
	 * Null until addChangeListener is called; every notify method checks for null, so writes work
	 * without a listener.
	 */
	private NoteChangeListener listener;

	/**
	 * getWritableDatabase runs during construction, so creating the store opens the database and
	 * can fail at that point.
	 */
	public NoteDataStore(DatabaseOpenHelper helper) {
		dbHelper = helper;
		db = helper.getWritableDatabase();

		noteDao = new NoteDao(dbHelper);
		noteTrashDao = new DeletedNoteTable(dbHelper);
		folderDao = new FolderDao(dbHelper);
		folderTrashDao = new DeletedFolderTable(dbHelper);
		noteFolderDao = new NoteFolderDao(dbHelper);
		tagDao = new TagStore(dbHelper);
		tagTrashDao = new DeletedTagTable(dbHelper);
		noteTagDao = new NoteTagDao(dbHelper);
		reminderDao = new ReminderDao(dbHelper);
		propertyDao = new SyncVersionStore(dbHelper);
		settingsDao = new SyncInfoStore(dbHelper);
		preferenceDao = new SecurityDao(dbHelper);
		appPrefDao = new PreferenceDao(dbHelper);
	}

	/**
	 * Notify the note change listener that a reminder was updated.
	 *
	 * @param noteReminder reminder that was updated
	 */
	private void notifyReminderUpdated(Reminder noteReminder) {
		// Forwards to onReminderUpdated. Does nothing when no listener is set.
		if (listener != null) {
			listener.onReminderUpdated(noteReminder);
		}
	}

	/**
	 * Notify the note change listener that reminders were removed.
	 *
	 * @param items the reminders that were removed
	 */
	private void notifyRemindersRemoved(List items) {
		// Forwards the list to onRemindersRemoved. Does nothing when no listener is set.
		if (listener != null) {
			listener.onRemindersRemoved(items);
		}
	}

	/**
	 * Loads full note details (folder, tags, reminder).
	 *
	 * @param note note
	 */
	private void loadNoteDetails(Note note) {
		// The folder, tag and reminder setters below run between disableTimestamps and
		// enableTimestamps, and loading details is bracketed by these two calls.
		note.disableTimestamps();
		Long folderId = noteFolderDao.getFolderIdForNote(note.getId());
		// A null folder id leaves the note's folder as it was.
		if (folderId != null) note.setFolder(folderDao.getFolderById(folderId));
		long[] tagIds = noteTagDao.findTagIdsByNoteId(note.getId());
		// Appends to whatever tags the note already holds, so loading the same Note object twice
		// lists each tag twice.
		if (tagIds.length > 0) note.getTags().addAll(tagDao.getTagsByIds(tagIds));
		// Only the first reminder of the note is attached, even if the reminder table holds
		// several for it.
		Reminder reminder = reminderDao.getFirstReminderByNoteId(note.getId());
		if (reminder != null) note.setReminder(reminder);
		note.enableTimestamps();
	}

	/**
	 * Loads full notes details (folder, tags, reminder).
	 *
	 * @param notes notes
	 */
	private void loadNotesDetails(List<Note> notes) {
		// Loads details for each note in turn, with three or more DAO lookups per note.
		for (Note note : notes) {
			loadNoteDetails(note);
		}
	}

	/**
	 * Notify the note change listener that a reminder was added.
	 *
	 * @param noteReminder reminder that was added
	 */
	private void notifyReminderAdded(Reminder noteReminder) {
		// Forwards to onReminderAdded. Does nothing when no listener is set.
		if (listener != null) {
			listener.onReminderAdded(noteReminder);
		}
	}

	@Override
	public long insertNote(Reminder noteReminder) {
		// The old reminders are read before the transaction starts, so the removal notification
		// can carry what was there before the replace. Every DAO call in this method is keyed by
		// noteReminder.getRepeatInterval().
		List oldRemindersList = reminderDao.getRemindersByNoteId(noteReminder.getRepeatInterval());
		long reminderId = -1;
		boolean reminderDeleted = false;
		db.beginTransaction();
		try {
			noteDao.touchReminderTime(noteReminder.getRepeatInterval());
			// Delete-then-insert replaces all reminders of the note with this one inside a single
			// transaction.
			reminderDeleted = reminderDao.deleteByNoteId(noteReminder.getRepeatInterval());
			reminderId = reminderDao.insertReminder(noteReminder);
			db.setTransactionSuccessful();
		} catch (SQLException ex) {
			Logger2.logErrorWithThrowable("Error setting note reminder (transaction rollback)", ex);
			// Clearing the flag stops a removal notification for a delete that the rollback undid.
			// reminderId stays -1 unless insertReminder returned before the failure.
			reminderDeleted = false;
		} finally {
			db.endTransaction();
		}
		// Listeners are told only after endTransaction, so they never see rows that could still
		// roll back.
		if (reminderDeleted) {
			notifyRemindersRemoved(oldRemindersList);
		}
		if (reminderId != -1) {
			notifyReminderAdded(noteReminder);
		}
		// The new reminder row id, or -1 when the insert did not happen.
		return reminderId;
	}

	@Override
	public long getLastNoteId() {
		return settingsDao.getLastSyncFinishTime();
	}

	@Override
	public BackupMode getSortOrder() {
		return settingsDao.getAutoSyncType();
	}

	@Override
	public void setNoteFolder(String email, YearQuarter date, long localId) {
		propertyDao.setLocalNotesVersion(email, date, localId);
	}

	@Override
	public void setNoteCountMode(SyncFrequency count) {
		settingsDao.setAutoSyncFrequency(count);
	}

	@Override
	public void setPassword(String password) {
		preferenceDao.setPassword(password);
	}

	@Override
	public Map getAllSettings() {
		return appPrefDao.getWidgetDataMap();
	}

	@Override
	public void setLastNoteId(long id) {
		propertyDao.setGlobalLocalTagsVersion(id);
	}

	@Override
	public SyncFrequency getNoteCountModeValue() {
		return settingsDao.getAutoSyncFrequency();
	}

	@Override
	public boolean containsFolder(Folder folder) {
		boolean updated = folderDao.updateFolder(folder);
		// A new local version for all accounts tells the next sync to upload the folder list.
		if (updated) removeNote(IdGenerator.generateId());
		return updated;
	}

	@Override
	public boolean isSyncPending() {
		return preferenceDao.isFlagP();
	}

	@Override
	public void setSyncAccountName(String accountName) {
		settingsDao.setAccountName(accountName);
	}

	/**
	 * WithNoteCount returns id, name and noteCount for each folder; every other mode returns only
	 * id and name, so a cursor from the default branch has no noteCount column.
	 */
	@Override
	public FolderCursor getNoteCountsByMode(NoteCountMode mode) {
		String sql;
		switch (mode) {
			case WithNoteCount:
				// The LEFT JOIN keeps folders with no notes. COUNT(TEMP.folderId) ignores the null
				// join rows, so such folders get 0. Trashed notes are filtered inside TEMP.
				// Example: a folder with three notes, one of them trashed, gets noteCount 2.
				sql = MessageFormat.format(
						"SELECT {0}.{3}, {0}.{4}, COUNT(TEMP.{5}) AS {8} " +
						"FROM {0} " +
						"LEFT JOIN (" +
						"SELECT {1}.{5} " +
						"FROM {1} " +
						"JOIN {2} ON {1}.{6}={2}.{3} " +
						"WHERE {2}.{7}=0" +
						") AS TEMP " +
						"ON {0}.{3}=TEMP.{5} " +
						"GROUP BY {0}.{3}",
						// 0
						"folder",
						// 1
						"noteFolder",
						// 2
						"note",
						// 3
						"_id",
						// 4
						"name",
						// 5
						"folderId",
						// 6
						"noteId",
						// 7
						"isTrashed",
						// 8
						"noteCount"
				);
				return new FolderCursor(db.rawQuery(sql, null));

			default:
				sql = MessageFormat.format(
						"SELECT {0}.{1}, {0}.{2} " +
						"FROM {0}",
						// 0
						"folder",
						// 1
						"_id",
						// 2
						"name"
				);
				return new FolderCursor(db.rawQuery(sql, null));
		}
	}

	@Override
	public void setFolderPosition(YearQuarter date, long position) {
		propertyDao.setGlobalLocalNotesVersion(date, position);
	}

	@Override
	public long findNoteIdInFolder(String email, YearQuarter date) {
		return propertyDao.getRemoteNotesVersion(email, date);
	}

	@Override
	public void removeNote(long id) {
		propertyDao.setGlobalLocalFoldersVersion(id);
	}

	@Override
	public boolean isNotesEmpty() {
		return preferenceDao.isUnlockWithFingerprint();
	}

	@Override
	public long insertTag(Tag tag) {
		// The tag insert and the tag-version bump commit together or not at all. On SQLException
		// the method falls through to return -1; other exceptions still roll back in finally and
		// then propagate.
		db.beginTransaction();
		try {
			long tagId = tagDao.insertTag(tag);
			setLastNoteId(IdGenerator.generateId());
			db.setTransactionSuccessful();
			return tagId;
		} catch (SQLException ex) {
			Logger2.logErrorWithThrowable("Error saving tag (transaction rollback)", ex);
		} finally {
			db.endTransaction();
		}
		return -1;
	}

	@Override
	public void clearAll() {
		propertyDao.clearRemoteFoldersVersion();
	}

	@Override
	public String getAccountEmail() {
		return preferenceDao.getRecoveryEmailAddress();
	}

	/**
	 * addAll mutates the list returned by listTags(), so that list must be modifiable.
	 */
	@Override
	public List listTags(boolean includeDeleted) {
		// Active tags come first, then the deleted ones from tagTrashDao; a tag present in both
		// tables appears twice.
		List<Tag> tags = listTags();
		if (includeDeleted) {
			tags.addAll(tagTrashDao.getAllTags());
		}
		return tags;
	}

	@Override
	public void updateDeletedNote(Note note) {
		noteTrashDao.updateNote(note);
	}

	@Override
	public void setLockType(LockType lockType) {
		preferenceDao.setAppLockType(lockType);
	}

	@Override
	public int countReminderNotes() {
		// The inner GROUP BY collapses a note with several reminders to one row, and the outer
		// COUNT(*) counts those rows. Example: note A with two reminders and trashed note B with
		// one gives 1.
		String sql = MessageFormat.format(
				"SELECT COUNT(*) " +
				"FROM (" +
					"SELECT {0}.{2} " +
					"FROM {0} " +
					"JOIN {1} ON {0}.{2}={1}.{4} " +
					"WHERE {3}=0 " +
					"GROUP BY {0}.{2}" +
				")",
				// 0
				"note",
				// 1
				"noteReminder",
				// 2
				"_id",
				// 3
				"isTrashed",
				// 4
				"noteId"
		);
		Cursor cursor = db.rawQuery(sql, null);
		int count = 0;
		// An empty cursor leaves count at 0.
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		return count;
	}

	@Override
	public Reminder getNoteById(long id) {
		return reminderDao.getFirstReminderByNoteId(id);
	}

	@Override
	public long getLastModifiedTime() {
		return noteDao.count();
	}

	/**
	 * Finishes the transaction opened by endTransaction(): true commits, false rolls back. Calling
	 * it with no open transaction makes SQLiteDatabase throw IllegalStateException, so it must
	 * follow endTransaction(). isConfirmDelete() tells whether one is open.
	 */
	@Override
	public void setConfirmDelete(boolean confirmDelete) {
		if (confirmDelete) {
			db.setTransactionSuccessful();
		}
		db.endTransaction();
	}

	@Override
	public String getDeviceId() {
		return preferenceDao.getPin();
	}

	@Override
	public Map getTagCounts(String tableName) {
		return propertyDao.getLocalNotesVersions(tableName);
	}

	@Override
	public void setTheme(String name) {
		settingsDao.setLastSyncMessage(name);
	}

	@Override
	public void resetSettings() {
		propertyDao.clearRemoteModifiedDate();
	}

	@Override
	public long getFolderNoteCount(YearQuarter date) {
		return noteDao.countNotesByPartOfYear(date);
	}

	@Override
	public void setFontName(String fontName) {
		appPrefDao.setLastChosenBackupFileUri(fontName);
	}

	@Override
	public boolean containsNote(Reminder noteReminder) {
		// The reminder's note time is touched only when updateReminder reports a change, and both
		// writes commit together.
		boolean reminderUpdated = false;
		db.beginTransaction();
		try {
			reminderUpdated = reminderDao.updateReminder(noteReminder);
			if (reminderUpdated) {
				noteDao.touchReminderTime(noteReminder.getRepeatInterval());
			}
			db.setTransactionSuccessful();
		} catch (SQLException ex) {
			Logger2.logErrorWithThrowable("Error updating note reminder (transaction rollback)", ex);
			reminderUpdated = false;
		} finally {
			db.endTransaction();
		}
		// The update notification fires only after a committed change. A rollback resets
		// reminderUpdated, so no notification is sent.
		if (reminderUpdated) {
			notifyReminderUpdated(noteReminder);
		}
		return reminderUpdated;
	}

	@Override
	public boolean isFirstRun() {
		return preferenceDao.isFlagO();
	}

	/**
	 * addAll mutates the list returned by listFolders.
	 */
	@Override
	public List listFolders(boolean includeDeleted) {
		// Active folders come first, followed by the trashed folders from folderTrashDao.
		List<Folder> folders = listFolders();
		if (includeDeleted) {
			folders.addAll(folderTrashDao.getAllFolders());
		}
		return folders;
	}

	@Override
	public long getLastTagId() {
		return folderDao.count();
	}

	@Override
	public Reminder loadNote(long id) {
		return reminderDao.getReminderById(id);
	}

	@Override
	public List listTags() {
		return tagDao.getAllTags();
	}

	@Override
	public long findTagId(String tagName) {
		return propertyDao.getRemoteModifiedDate(tagName);
	}

	@Override
	public void updateTag(Tag tag) {
		tagTrashDao.saveTag(tag);
	}

	@Override
	public Bundle getWidgetSettings(int widgetId) {
		return appPrefDao.getWidgetData(widgetId);
	}

	@Override
	public void setAutoSync(boolean autoSync) {
		preferenceDao.setFlagO(autoSync);
	}

	@Override
	public Note getNoteDetail(long id) {
		// Returns null when no note has this id; details are loaded only for a found note.
		Note note = noteDao.getNoteById(id);
		if (note != null) {
			loadNoteDetails(note);
		}
		return note;
	}

	@Override
	public long findFolderId(String folderName) {
		return propertyDao.getRemoteTagsVersion(folderName);
	}

	@Override
	public long getNoteIdByTitle(String title) {
		return propertyDao.getRemoteVersion(title);
	}

	@Override
	public Map getNoteProperties(String title) {
		return propertyDao.getRemoteNotesVersions(title);
	}

	@Override
	public void setPageSize(int pageSize) {
		appPrefDao.removeWidget(pageSize);
	}

	@Override
	public void rebuildIndex() {
		appPrefDao.setFirebaseTestLabChecked();
	}

	@Override
	public int countFolderType(FolderType sortType) {
		return noteDao.countNotesByFilter(sortType);
	}

	@Override
	public void updateFolder(Folder folder) {
		folderTrashDao.updateFolder(folder);
	}

	@Override
	public void setNotesVersionByIds(long[] ids, long value) {
		// The YearQuarter values come back as a set, so notes that share a quarter cause one
		// version write. Example: ids from two notes in one quarter and one in another give two
		// setGlobalLocalNotesVersion calls.
		Set<YearQuarter> dates = noteDao.getPartsOfYearByIds(ids);
		for (YearQuarter date : dates) {
			propertyDao.setGlobalLocalNotesVersion(date, value);
		}
	}

	@Override
	public Set<Long> getNoteIdsForQuery(String searchQuery, SearchMode searchMode) {
		// A null query skips the search and returns an empty set.
		Set<Long> queryResult = new HashSet<>();
		// Get search items
		if (searchQuery != null) {
			String[] searchQueryItems = SearchQueryParser.splitQuery(searchQuery, searchMode);
			// Search notes in database pages
			NoteCursor notesCursor;
			// Notes are scanned in pages of 100 non-trashed rows rather than loaded at once. The
			// loop stops at the first page with fewer rows. Example: 250 notes read offsets 0, 100
			// and 200, and the 50-row page ends it. With exactly 200 notes, one more empty page is
			// read at offset 200.
			int limit = 100;
			int offset = 0;
			do {
				String sql = MessageFormat.format(
						"SELECT {0}.{1}, {0}.{3}, {0}.{4} " +
						"FROM (" +
							"SELECT {0}.{1} " +
							"FROM {0} " +
							"WHERE {0}.{2}=0 " +
							"LIMIT %s OFFSET %s" +
						") AS TEMP " +
						"JOIN {0} ON TEMP.{1}={0}.{1}",
						// 0
						"note",
						// 1
						"_id",
						// 2
						"isTrashed",
						// 3
						"title",
						// 4
						"content"
				);
				// MessageFormat fills the names first and leaves the %s markers, which
				// String.format then fills with limit and offset. If the numbers went through
				// MessageFormat, they would be grouped, e.g. 1,000, and SQLite would not read that
				// as one number.
				notesCursor = new NoteCursor(db.rawQuery(String.format(sql, limit, offset), null));
				if (notesCursor.moveToFirst()) {
					do {
						// Count the leading search items that the note matches
						int matchCount = 0;
						// Items are tested in order, and the first miss stops the loop. A note is
						// kept only when matchCount reaches the item count. If splitQuery returns
						// no items, 0 equals 0 and every non-trashed note matches.
						for (String searchQueryItem : searchQueryItems) {
							if (NoteFormatter.matchesSearch(notesCursor, searchQueryItem)) matchCount++;
							else break;
						}
						// Filter out notes that do not match all query items
						if (matchCount == searchQueryItems.length) {
							queryResult.add(notesCursor.getId());
						}
					} while (notesCursor.moveToNext());
				}
				if (notesCursor.getCount() == limit) {
					offset += limit;
				}
				notesCursor.close();
			} while (notesCursor.getCount() == limit);
		}
		return queryResult;
	}

	@Override
	public void setSyncEnabled(boolean sync) {
		settingsDao.setAutoSyncRequested(sync);
	}

	@Override
	public long getLastSyncTime() {
		return tagTrashDao.count();
	}

	@Override
	public LockType getLockType() {
		return preferenceDao.getAppLockType();
	}

	@Override
	public boolean updateNote(Note note) {
		Logger2.logInfo("Update note: " + note.getId());
		// The note's current reminders are captured before the transaction; the notification logic
		// after the commit compares the saved reminder against them.
		List oldRemindersList = reminderDao.getRemindersByNoteId(note.getId());
		boolean updated = false;
		db.beginTransaction();
		try {
			updated = noteDao.updateNote(note);
			if (updated) {
				// The version for the note's YearQuarter is bumped only when the note row itself
				// was updated, in the same transaction as the link changes.
				setFolderPosition(note.getSqlDate(), IdGenerator.generateId());
				// Folder links, tag links and reminders are each cleared and rewritten from the
				// Note object. Whatever the note no longer holds is dropped, and a note with no
				// tags ends with no tag rows.
				noteFolderDao.deleteByNoteId(note.getId());
				if (note.getFolder() != null) {
					noteFolderDao.insertNoteFolder(note.getId(), note.getFolder().getId());
				}
				noteTagDao.deleteByNoteId(note.getId());
				for (Tag tag : note.getTags()) {
					noteTagDao.insert(note.getId(), tag.getId());
				}
				reminderDao.deleteByNoteId(note.getId());
				if (note.getReminder() != null) {
					reminderDao.insertReminder(note.getReminder());
				}
			}
			db.setTransactionSuccessful();
		} catch (SQLException ex) {
			Logger2.logErrorWithThrowable("Error updating note (transaction rollback)", ex);
			updated = false;
		} finally {
			db.endTransaction();
		}
		if (updated) {
			// Report the reminder as updated only if it changed, as added if it is new
			if (note.getReminder() != null) {
				// indexOf finds the stored entry by the list elements' equals.
				// Entity.equalsNullSafe then decides whether an update is reported. Example: old
				// list [r1, r2] and a note reminder that matches r1 but has changed content
				// reports r1 as updated and then r2 as removed.
				int oldReminderIndex = oldRemindersList.indexOf(note.getReminder());
				if (oldReminderIndex != -1) {
					Reminder savedReminder = (Reminder) oldRemindersList.get(oldReminderIndex);
					if (!Entity.equalsNullSafe(savedReminder, note.getReminder())) {
						notifyReminderUpdated(note.getReminder());
					}
					// Removing the current reminder leaves only reminders this update detached.
					// Those go to notifyRemindersRemoved below.
					oldRemindersList.remove(note.getReminder());
				} else {
					notifyReminderAdded(note.getReminder());
				}
			}
			// Whatever is left in the list after the current reminder is taken out is reported
			// removed. An update with no reminder on the note reports every old reminder removed.
			if (oldRemindersList.size() > 0) {
				notifyRemindersRemoved(oldRemindersList);
			}
		}
		return updated;
	}

	@Override
	public void setCurrentFolderId(String email, long localId) {
		propertyDao.setLocalTagsVersion(email, localId);
	}

	@Override
	public boolean isTagInUse(Tag tag) {
		boolean updated = tagDao.updateTag(tag);
		// A new local version for all accounts tells the next sync to upload the tag list.
		if (updated) setLastNoteId(IdGenerator.generateId());
		return updated;
	}

	@Override
	public void setDefaultTag(String tagName) {
		preferenceDao.setPinHint(tagName);
	}

	@Override
	public void removeTag(long tagId) {
		settingsDao.setLastSyncFinishTime(tagId);
	}

	@Override
	public void saveFolder(Folder folder) {
		folderTrashDao.saveFolder(folder);
	}

	/**
	 * Deletes the note and stamps its trash-table row with the current time in one transaction.
	 * Reminders captured beforehand are reported removed when deleted is true.
	 */
	@Override
	public boolean isNoteChanged(Note note) {
		Logger2.logInfo("Delete note: " + note.getId());
		List oldRemindersList = reminderDao.getRemindersByNoteId(note.getId());
		boolean deleted = false;
		db.beginTransaction();
		try {
			deleted = noteDao.deleteNote(note);
			noteTrashDao.updateTimestamp(note.getId(), System.currentTimeMillis());
			db.setTransactionSuccessful();
		} catch (SQLException ex) {
			Logger2.logErrorWithThrowable("Error deleting note (transaction rollback)", ex);
		} finally {
			db.endTransaction();
		}
		if (deleted) {
			notifyRemindersRemoved(oldRemindersList);
		}
		return deleted;
	}

	@Override
	public void saveNote(Note note) {
		noteTrashDao.saveNote(note);
	}

	@Override
	public String getAccountName() {
		return appPrefDao.getLastChosenExportFileUri();
	}

	@Override
	public Folder getFolderById(long id) {
		return folderDao.getFolderById(id);
	}

	@Override
	public boolean deleteFolder(Folder folder) {
		// The folder delete, the trash timestamp and the folder-version bump through removeNote
		// commit together. deleted keeps the value deleteFolder returned even if a later step
		// throws.
		boolean deleted = false;
		db.beginTransaction();
		try {
			deleted = folderDao.deleteFolder(folder);
			folderTrashDao.updateTimestamp(folder.getId(), System.currentTimeMillis());
			removeNote(IdGenerator.generateId());
			db.setTransactionSuccessful();
		} catch (SQLException ex) {
			Logger2.logErrorWithThrowable("Error deleting folder (transaction rollback)", ex);
		} finally {
			db.endTransaction();
		}
		return deleted;
	}

	@Override
	public void setAccountEmail(String email) {
		preferenceDao.setRecoveryEmailAddress(email);
	}

	@Override
	public List listFolders() {
		return folderDao.getAllFolders();
	}

	@Override
	public boolean deleteTag(Tag tag) {
		// Same sequence as deleteFolder, but the version bump goes through setLastNoteId.
		boolean deleted = false;
		db.beginTransaction();
		try {
			deleted = tagDao.deleteTag(tag);
			tagTrashDao.updateTimestamp(tag.getId(), System.currentTimeMillis());
			setLastNoteId(IdGenerator.generateId());
			db.setTransactionSuccessful();
		} catch (SQLException ex) {
			Logger2.logErrorWithThrowable("Error deleting folder (transaction rollback)", ex);
		} finally {
			db.endTransaction();
		}
		return deleted;
	}

	@Override
	public void setLockDelay(AppLockDelay delay) {
		preferenceDao.setAppLockDelay(delay);
	}

	@Override
	public long insertNoteRow(Note note) {
		// The link and reminder rows are keyed by note.getId(), not by the returned noteId, so the
		// Note must already carry its id when it is passed in.
		Logger2.logInfo("Save note: " + note.getId());
		long noteId = -1;
		db.beginTransaction();
		try {
			noteId = noteDao.insertNote(note);
			// New local versions of the changed notes' files (all accounts) make the next sync upload them.
			setFolderPosition(note.getSqlDate(), IdGenerator.generateId());
			if (note.getFolder() != null) {
				noteFolderDao.insertNoteFolder(note.getId(), note.getFolder().getId());
			}
			for (Tag tag : note.getTags()) {
				noteTagDao.insert(note.getId(), tag.getId());
			}
			if (note.getReminder() != null) {
				reminderDao.insertReminder(note.getReminder());
			}
			db.setTransactionSuccessful();
		} catch (SQLException ex) {
			Logger2.logErrorWithThrowable("Error saving note (transaction rollback)", ex);
			// -1 signals the rollback to the caller and also suppresses the reminder-added
			// notification below.
			noteId = -1;
		} finally {
			db.endTransaction();
		}
		if (noteId != -1 && note.getReminder() != null) {
			notifyReminderAdded(note.getReminder());
		}
		return noteId;
	}

	@Override
	public long findNoteIdByPath(String path) {
		return propertyDao.getLocalTagsVersion(path);
	}

	/**
	 * True while a transaction begun by endTransaction() waits for setConfirmDelete.
	 */
	@Override
	public boolean isConfirmDelete() {
		return db.inTransaction();
	}

	@Override
	public void endTransaction() {
		// Opens a transaction and leaves it open; the caller must close it with setConfirmDelete,
		// or every later write on db stays inside it.
		db.beginTransaction();
	}

	@Override
	public NoteCursor getNoteStats() {
		// One row per note: the note columns, its folder id and name, its tag ids and names each
		// joined with newlines by GROUP_CONCAT, and reminder columns. The %s markers are left for
		// PagedCursorQuery, which receives a page size of 500. Index 24 reuses "noteId" for the
		// reminder join.
		String sql = MessageFormat.format(
				"SELECT {0}.{6}, {0}.{7}, {0}.{8}, {0}.{9}, {0}.{10}, {0}.{11}, {0}.{12}, {0}.{13}, {2}.{6} AS {20}, {2}.{18} AS {21}, " +
				"GROUP_CONCAT({4}.{6}, \"\n\") AS {22}, GROUP_CONCAT({4}.{18}, \"\n\") AS {23}, " +
				"{5}.{25}, {5}.{26} " +
				"FROM (SELECT {0}.{6} FROM {0} LIMIT %s OFFSET %s) AS TEMP " +
				"JOIN {0} ON TEMP.{6}={0}.{6} " +
				"LEFT JOIN {1} ON {0}.{6}={1}.{14} " +
				"LEFT JOIN (SELECT {2}.{6}, {2}.{18} FROM {2}) AS {2} ON {1}.{15}={2}.{6} " +
				"LEFT JOIN {3} ON {0}.{6}={3}.{16} " +
				"LEFT JOIN (SELECT {4}.{6}, {4}.{19} FROM {4}) AS {4} ON {3}.{17}={4}.{6} " +
				"LEFT JOIN {5} ON {0}.{6}={5}.{24} " +
				"GROUP BY {0}.{6}",
				// 0
				"note",
				// 1
				"noteFolder",
				// 2
				"folder",
				// 3
				"noteTag",
				// 4
				"tag",
				// 5
				"noteReminder",
				// 6
				"_id",
				// 7
				"_created",
				// 8
				"dateCreated",
				// 9
				"dateUpdated",
				// 10
				"title",
				// 11
				"contentSnippet",
				// 12
				"isStarred",
				// 13
				"isTrashed",
				// 14
				"noteId",
				// 15
				"folderId",
				// 16
				"noteId",
				// 17
				"tagId",
				// 18
				"name",
				// 19
				"name",
				// 20
				"folderId",
				// 21
				"folderName",
				// 22
				"tagIds",
				// 23
				"tagNames",
				// 24
				"noteId",
				// 25
				"reminderDate",
				// 26
				"markedAsDoneDate"
		);
		return new NoteCursor(PagedCursorQuery.rawQueryPaged(db, sql, 500));
	}

	@Override
	public String getSyncAccountName() {
		return settingsDao.getAccountName();
	}

	@Override
	public String getStoragePath() {
		return preferenceDao.getPinHint();
	}

	@Override
	public void setBackupFolder(String accountEmail) {
		appPrefDao.setLastChosenExportFileUri(accountEmail);
	}

	@Override
	public int getNoteCount() {
		return reminderDao.countUpcomingReminders();
	}

	@Override
	public void close() {
		// Closes the shared handle; the DAOs and every raw query here rely on it afterwards, so
		// this must be the last call.
		db.close();
	}

	@Override
	public void clearFolder(YearQuarter folderId) {
		propertyDao.clearRemoteNotesVersion(folderId);
	}

	@Override
	public void setWidgetSettingsState(int widgetId, Bundle widgetData) {
		appPrefDao.setWidgetData(widgetId, widgetData);
	}

	@Override
	public String getThemeName() {
		return settingsDao.getLastSyncMessage();
	}

	@Override
	public void setNoteListener(BackupStatus status) {
		settingsDao.setLastSyncResult(status);
	}

	@Override
	public void setShowPreviews(boolean showPreviews) {
		appPrefDao.setTestDevice(showPreviews);
	}

	@Override
	public String getLocale() {
		return appPrefDao.getLastChosenBackupFileUri();
	}

	@Override
	public boolean setStarred(long[] noteIds, boolean starred) {
		return noteDao.setStarred(noteIds, starred);
	}

	@Override
	public long getFolderCount(YearQuarter date) {
		return noteTrashDao.countNotesInFolder(date);
	}

	@Override
	public void addChangeListener(NoteChangeListener listener) {
		// Replaces any previous listener; only one is held, and passing null turns notifications
		// off.
		this.listener = listener;
	}

	@Override
	public void setNotifications(boolean notifications) {
		preferenceDao.setWidgetLockNewNote(notifications);
	}

	@Override
	public void setSearchFilter(String searchFilter) {
		preferenceDao.setRecoveryOneTimeCode(searchFilter);
	}

	@Override
	public boolean isLocked() {
		return appPrefDao.isFirebaseTestLabChecked();
	}

	@Override
	public void moveNoteToFolder(String email, YearQuarter date, long noteId) {
		propertyDao.setRemoteNotesVersion(email, date, noteId);
	}

	@Override
	public boolean isSearchActive() {
		return settingsDao.isAutoRestartInterruptedSyncAllowed();
	}

	@Override
	public String getLastError() {
		return preferenceDao.getPasswordHint();
	}

	@Override
	public void setDarkMode(boolean darkMode) {
		settingsDao.setAutoRestartInterruptedSyncAllowed(darkMode);
	}

	@Override
	public void setAutoBackup(boolean autoBackup) {
		preferenceDao.setWidgetsLockNote(autoBackup);
	}

	/**
	 * The YearQuarter keys of the stored notes (SyncEngine's note files); keys present in both
	 * sources collapse to one entry in the set.
	 */
	@Override
	public Set getFolderNames(boolean includeDeleted) {
		Set keys = noteDao.getPartsOfYear();
		if (includeDeleted) {
			keys.addAll(noteTrashDao.getDistinctFolders());
		}
		return keys;
	}

	@Override
	public boolean hasPendingChanges() {
		return appPrefDao.isFirebaseTestLab();
	}

	@Override
	public boolean isNoteInTrash(long noteId) {
		return noteDao.existsById(noteId);
	}

	@Override
	public long[] getTagIdsOfNote(long noteId) {
		return noteFolderDao.getNoteIdsInFolder(noteId);
	}

	@Override
	public boolean deleteNotes(long[] noteIds) {
		// Old reminders of all the notes are read first, so one removal notification can carry
		// them all.
		List oldRemindersList = reminderDao.getRemindersByNoteIds(noteIds);
		boolean deleted = false;
		db.beginTransaction();
		try {
			// The version bump runs before deleteByIds because setNotesVersionByIds reads each
			// note's YearQuarter from the note rows, and those rows must still exist.
			setNotesVersionByIds(noteIds, IdGenerator.generateId());
			deleted = noteDao.deleteByIds(noteIds);
			noteTrashDao.updateTimestamps(noteIds, System.currentTimeMillis());
			db.setTransactionSuccessful();
		} catch (SQLException ex) {
			Logger2.logErrorWithThrowable("Error deleting notes (transaction rollback)", ex);
		} finally {
			db.endTransaction();
		}
		if (deleted) {
			notifyRemindersRemoved(oldRemindersList);
		}
		return deleted;
	}

	@Override
	public List loadNotesByIds(long[] notesIds, boolean preserveOrder) {
		// The details loop runs once per note before any ordering is done.
		List notes = noteDao.getNotesByIds(notesIds);
		loadNotesDetails(notes);
		// Reorders to match notesIds by scanning the notes for each id, which costs ids times
		// notes comparisons. Unknown ids are skipped, and repeated ids repeat the note. Example:
		// ids [5, 2, 5] with notes 2 and 5 gives [5, 2, 5].
		if (preserveOrder) {
			List result = new ArrayList(notes.size());
			for (long notesId : notesIds) {
				for (Object o : notes) {
					Note note = (Note) o;
					if (note.getId() == notesId) result.add(note);
				}
			}
			return result;
		}
		return notes;
	}

	@Override
	public void removeFolder(long folderId) {
		settingsDao.setLastSyncStartTime(folderId);
	}

	@Override
	public boolean restoreNotes(long[] noteIds) {
		return noteDao.touchTagsTime(noteIds);
	}

	@Override
	public void setNoteListType(BackupMode type) {
		settingsDao.setAutoSyncType(type);
	}

	@Override
	public List listTagsWithCounts() {
		return reminderDao.getAllReminders();
	}

	@Override
	public void setDefaultFolderId(String email, long folderId) {
		propertyDao.setRemoteVersion(email, folderId);
	}

	@Override
	public void saveTag(Tag tag) {
		tagTrashDao.updateTag(tag);
	}

	@Override
	public long getTagCount() {
		return tagDao.count();
	}

	@Override
	public void setHideEmpty(boolean hideEmpty) {
		preferenceDao.setFlagP(hideEmpty);
	}

	@Override
	public void setNoteTemplate(String template) {
		preferenceDao.setPin(template);
	}

	@Override
	public String getNoteTemplate() {
		return preferenceDao.getSupportIdentifier();
	}

	@Override
	public void setShowArchive(boolean showArchive) {
		preferenceDao.setEncryptedFlag(showArchive);
	}

	@Override
	public long[] getStarredNoteIds() {
		return noteDao.getAllIds();
	}

	@Override
	public void setSortReversed(boolean sortReversed) {
		preferenceDao.setWidgetsLockChooseNote(sortReversed);
	}

	@Override
	public boolean setTrashed(long[] noteIds, boolean trashed) {
		return noteDao.setTrashed(noteIds, trashed);
	}

	@Override
	public boolean isAutoSyncing() {
		return preferenceDao.isNotificationsLockNote();
	}

	@Override
	public void flushCache() {
		// The preference resets run in one transaction and commit together. There is no catch, so
		// an exception rolls them all back and propagates. setNoteTemplate, setBackupPath and
		// setDefaultTag write to setPin, setPasswordHint and setPinHint.
		db.beginTransaction();
		try {
			setLockType(LockType.None);
			setNoteTemplate("");
			setBackupPath("");
			setPassword("");
			setAccountEmail("");
			setDefaultTag("");
			preferenceDao.removeSupportIdentifier();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public Tag getTagById(long tagId) {
		return tagDao.getTagById(tagId);
	}

	@Override
	public long getFolderIdByName(String name) {
		return propertyDao.getRemoteFoldersVersion(name);
	}

	@Override
	public AppLockDelay getLockDelay() {
		return preferenceDao.getAppLockDelay();
	}

	@Override
	public boolean isReadOnly() {
		return preferenceDao.isWidgetsLockNote();
	}

	@Override
	public boolean isFolderLocked(long folderId) {
		// Deletes the reminders stored under the given id and touches that note's reminder time
		// only when something was deleted. Removal is reported after the commit.
		List oldRemindersList = reminderDao.getRemindersByNoteId(folderId);
		boolean deleted = false;
		db.beginTransaction();
		try {
			deleted = reminderDao.deleteByNoteId(folderId);
			if (deleted) {
				noteDao.touchReminderTime(folderId);
			}
			db.setTransactionSuccessful();
		} catch (SQLException ex) {
			Logger2.logErrorWithThrowable("Error deleting note reminder (transaction rollback)", ex);
		} finally {
			db.endTransaction();
		}
		if (deleted) {
			notifyRemindersRemoved(oldRemindersList);
		}
		return deleted;
	}

	@Override
	public long getLastFolderId() {
		return folderTrashDao.count();
	}

	@Override
	public BackupStatus getNoteListener() {
		return settingsDao.getLastSyncResult();
	}

	@Override
	public void setNoteFolderId(String email, long localId) {
		propertyDao.setLocalFoldersVersion(email, localId);
	}

	@Override
	public boolean isPreviewShown() {
		return settingsDao.isAutoSyncRequested();
	}

	@Override
	public boolean trashNotes(long[] noteIds) {
		return noteDao.touchFolderTime(noteIds);
	}

	@Override
	public boolean isSyncing() {
		return preferenceDao.isEncryptedFlag();
	}

	@Override
	public void setBackupPath(String path) {
		preferenceDao.setPasswordHint(path);
	}

	@Override
	public List listNotesInFolder(YearQuarter date, boolean includeTrashed) {
		// Details are loaded only for the active notes; the trashed notes are appended afterwards
		// without folder, tags or reminder.
		List notes = noteDao.getNotesByPartOfYear(date);
		loadNotesDetails(notes);
		if (includeTrashed) {
			notes.addAll(noteTrashDao.getNotesInFolder(date));
		}
		return notes;
	}

	@Override
	public long countNotesInFolder(String email, YearQuarter date) {
		return propertyDao.getLocalNotesVersion(email, date);
	}

	@Override
	public boolean isPasswordSet() {
		return preferenceDao.isWidgetLockNewNote();
	}

	@Override
	public long insertFolder(Folder folder) {
		long id = -1;
		db.beginTransaction();
		try {
			// The folder insert and the folder-version bump through removeNote commit together.
			// The catch returns -1 directly, and finally still ends the transaction before the
			// return.
			id = folderDao.insertFolder(folder);
			removeNote(IdGenerator.generateId());
			db.setTransactionSuccessful();
		} catch (SQLException ex) {
			Logger2.logErrorWithThrowable("Error saving folder (transaction rollback)", ex);
			return -1;
		} finally {
			db.endTransaction();
		}
		return id;
	}

	@Override
	public void setTagName(String tagName, long tagId) {
		propertyDao.setRemoteTagsVersion(tagName, tagId);
	}

	@Override
	public long getNoteVersion() {
		return settingsDao.getLastSyncStartTime();
	}

	@Override
	public String getDeviceName() {
		return preferenceDao.getRecoveryOneTimeCode();
	}

	@Override
	public long getTagIdByName(String tagName) {
		return propertyDao.getLocalFoldersVersion(tagName);
	}

	@Override
	public void setPasswordRequired(boolean enabled) {
		preferenceDao.setUnlockWithFingerprint(enabled);
	}

	@Override
	public void setPreference(String key, long value) {
		propertyDao.setRemoteModifiedDate(key, value);
	}

	@Override
	public String getPassword() {
		return preferenceDao.getPassword();
	}

	@Override
	public int[] getWidgetIds() {
		return appPrefDao.getWidgetIds();
	}

	@Override
	public void setHidden(boolean hidden) {
		preferenceDao.setNotificationsLockNote(hidden);
	}

	@Override
	public boolean isPasswordEnabled() {
		return preferenceDao.isWidgetsLockChooseNote();
	}

	@Override
	public void setNoteSortIndex(String title, long noteIndex) {
		propertyDao.setRemoteFoldersVersion(title, noteIndex);
	}

	@Override
	public TagCursor getNoteSettings() {
		// The same left-join count as getNoteCountsByMode, but per tag over noteTag: tags with no
		// active notes get noteCount 0, and trashed notes are not counted.
		String sql = MessageFormat.format(
				"SELECT {0}.{3}, {0}.{4}, COUNT(TEMP.{5}) AS {8} " +
				"FROM {0} " +
				"LEFT JOIN (" +
				"SELECT {1}.{5} " +
				"FROM {1} " +
				"JOIN {2} ON {1}.{6}={2}.{3} " +
				"WHERE {2}.{7}=0" +
				") AS TEMP " +
				"ON {0}.{3}=TEMP.{5} " +
				"GROUP BY {0}.{3}",
				// 0
				"tag",
				// 1
				"noteTag",
				// 2
				"note",
				// 3
				"_id",
				// 4
				"name",
				// 5
				"tagId",
				// 6
				"noteId",
				// 7
				"isTrashed",
				// 8
				"noteCount"
		);
		return new TagCursor(db.rawQuery(sql, null));
	}

	@Override
	public Boolean getAutoSyncSetting() {
		return appPrefDao.isTestDevice();
	}

	@Override
	public void clearSearch() {
		appPrefDao.setFirebaseTestLab();
	}

}
