/*
 * Reads and writes note rows in the "note" table and answers counting and grouping queries over
 * them. Each note is filed under a part-of-year string (_filePartOfYear), derived from its date
 * when it is inserted. That column is not in the read projection; it is only used for filtering
 * and grouping. Reads funnel through readNotes or a single-row cursor into cursorToNote.
 * Single-field changes (trashed, starred, folder, tags, reminder) stamp the current time into the
 * matching _time_ column through the inherited updateAll or updateOne. One precompiled insert
 * statement is shared across calls.
 */
package notes.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import app.about.YearQuarter;
import app.notes.Note;
import app.util.LongArrayUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NoteDao extends SoftDeleteTable {
	/**
	 * Read projection; it leaves out _filePartOfYear, so the part of year is never loaded into a
	 * Note.
	 */
	private static final String[] columns = new String[] {
		"_id",
		"_time_IsDeleted",
		"_created",
		"dateCreated",
		"dateUpdated",
		"title",
		"content",
		"contentSnippet",
		"isStarred",
		"isTrashed",
		"_time_dateCreated",
		"_time_dateUpdated",
		"_time_title",
		"_time_content",
		"_time_isStarred",
		"_time_isTrashed",
		"_time_folder",
		"_time_tags",
		"_time_reminder",
	};
	private final SQLiteStatement insertStatement;

	public NoteDao(SQLiteOpenHelper helper) {
		super(helper);
		// precompiled insert statement
		this.insertStatement = this.database.compileStatement(
				"INSERT INTO " + this.getTableName() + "(" +
						"_id, _time_IsDeleted, _created, _filePartOfYear, dateCreated, dateUpdated, title, content, contentSnippet, " +
						"isStarred, isTrashed, _time_dateCreated, _time_dateUpdated, _time_title, _time_content, _time_isStarred, " +
						"_time_isTrashed, _time_folder, _time_tags, _time_reminder" +
						") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
		);
	}

	private Note cursorToNote(Cursor cursor) {
		Note note = null;
		if (cursor != null) {
			note = new app.notes.Note();
			// Every field, including each stored _time_ value, is set while timestamps are
			// disabled; they are switched back on only at the end.
			note.disableTimestamps();
			this.readCursor(cursor, note);
			note.getDate().setTimeInMillis(getLong(cursor, "_created"));
			note.getDateCreated().setTimeInMillis(getLong(cursor, "dateCreated"));
			note.getDateUpdated().setTimeInMillis(getLong(cursor, "dateUpdated"));
			note.setTitle(getString(cursor, "title"));
			note.setContent(getString(cursor, "content"));
			note.setContentSnippet(getString(cursor, "contentSnippet"));
			note.setStarred(getBoolean(cursor, "isStarred"));
			note.setTrashed(getBoolean(cursor, "isTrashed"));
			note.setDateCreatedTimestamp(getLong(cursor, "_time_dateCreated"));
			note.setDateUpdatedTimestamp(getLong(cursor, "_time_dateUpdated"));
			note.setTitleTimestamp(getLong(cursor, "_time_title"));
			note.setContentTimestamp(getLong(cursor, "_time_content"));
			note.setStarredTimestamp(getLong(cursor, "_time_isStarred"));
			note.setTrashedTimestamp(getLong(cursor, "_time_isTrashed"));
			note.setFolderTimestamp(getLong(cursor, "_time_folder"));
			note.setTagsTimestamp(getLong(cursor, "_time_tags"));
			note.setReminderTimestamp(getLong(cursor, "_time_reminder"));
			note.enableTimestamps();
		}
		return note;
	}

	private List readNotes(Cursor cursor) {
		// The list is pre-sized to the row count. The cursor is closed before returning, and an
		// empty result gives an empty list.
		List list = new ArrayList(cursor.getCount());
		if (cursor.moveToFirst()) {
			do {
				Note note = this.cursorToNote(cursor);
				if (note != null) {
					list.add(note);
				}
			} while (cursor.moveToNext());
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return list;
	}

	public List getNotesByPartOfYear(YearQuarter partOfYear) {
		// Matches _filePartOfYear exactly against the YearQuarter's toString form, the same form
		// insertNote stores.
		Cursor cursor = this.database.query(
			this.getTableName(), columns,
			String.format("%s='%s'", "_filePartOfYear", partOfYear.toString()),
			null, null, null, null, null
		);

		return this.readNotes(cursor);
	}

	public List getNotesByIds(long[] ids) {
		// Results are ordered newest first by _created.
		Cursor cursor = this.database.query(
				this.getTableName(), columns,
				this.idInClause(ids),
				this.idsArgs(ids),
				null, null, "_created DESC", null
		);

		return this.readNotes(cursor);
	}

	public long countNotesByPartOfYear(YearQuarter partOfYear) {
		// Counts with the same _filePartOfYear condition that getNotesByPartOfYear uses.
		return DatabaseUtils.queryNumEntries(this.database, this.getTableName(), String.format("%s='%s'", "_filePartOfYear", partOfYear.toString()));
	}

	public int countNotesByFilter(FolderType filter) {
		int count = 0;

		// Builds the SQL from the filter. Starred, for example, becomes "SELECT COUNT(*) FROM note
		// WHERE isTrashed=0 AND isStarred=1", so a trashed starred note is not counted.
		String query = MessageFormat.format("SELECT COUNT(*) FROM {0} ", "note");
		switch (filter) {
			case Notes:
				query += MessageFormat.format("WHERE {0}=0", "isTrashed");
				break;
			case Starred:
				query += MessageFormat.format("WHERE {0}=0 AND {1}=1", "isTrashed", "isStarred");
				break;
			case Trash:
				query += MessageFormat.format("WHERE {0}=1", "isTrashed");
				break;
			default:
				// Any other filter value empties the query, so no query runs and the method
				// returns 0.
				query = "";
				break;
		}

		if (!query.isEmpty()) {
			Cursor cursor = this.database.rawQuery(query, null);
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
			cursor.close();
		}
		return count;
	}

	public Set getPartsOfYear() {
		SQLiteDatabase db = this.database;
		// The first argument, true, makes this a DISTINCT query, so each stored part-of-year
		// string comes back once.
		Cursor groupByCursor = db.query(true, "note", new String[] { "_filePartOfYear" }, null, null, null, null, null, null);
		Set partsOfYear = new HashSet(groupByCursor.getCount());
		if (groupByCursor.moveToFirst()) {
			do {
				YearQuarter partOfYear = new YearQuarter(groupByCursor.getString(0));
				partsOfYear.add(partOfYear);
			} while (groupByCursor.moveToNext());

		}
		if (!groupByCursor.isClosed()) {
			groupByCursor.close();
		}
		return partsOfYear;
	}

	public Set getPartsOfYearByIds(long[] ids) {
		Set partsOfYear = new HashSet();
		// The ids are split by partitionLongs with size 100, and one DISTINCT query runs per
		// partition. This keeps the number of bound parameters in each IN clause bounded; the
		// results of all partitions are merged into one set.
		List idsPartitioned = LongArrayUtils.partitionLongs(ids, 100);
		for (int i = 0; i < idsPartitioned.size(); i++) {
			Cursor groupByCursor = this.database.query(
					true,
					"note",
					new String[]{ "_filePartOfYear" },
					this.idInClause((long[])idsPartitioned.get(i)),
					this.idsArgs((long[])idsPartitioned.get(i)),
					null,
					null,
					null,
					null
			);
			if (groupByCursor.moveToFirst()) {
				do {
					YearQuarter partOfYear = new YearQuarter(groupByCursor.getString(0));
					partsOfYear.add(partOfYear);
				} while (groupByCursor.moveToNext());
			}
			if (!groupByCursor.isClosed()) {
				groupByCursor.close();
			}
		}
		return partsOfYear;
	}

	public long insertNote(Note entity) {
		this.bindValues(this.insertStatement, entity);
		// note
		this.insertStatement.bindLong(3, entity.getDate().getTimeInMillis());
		// _filePartOfYear is derived from the same millisecond value bound as _created at position
		// 3, so the two always agree when a note is inserted.
		this.insertStatement.bindString(4, new YearQuarter(entity.getDate().getTimeInMillis()).toString());
		this.insertStatement.bindLong(5, entity.getDateCreated().getTimeInMillis());
		this.insertStatement.bindLong(6, entity.getDateUpdated().getTimeInMillis());
		this.insertStatement.bindString(7, entity.getTitle());
		this.insertStatement.bindString(8, entity.getContent());
		this.insertStatement.bindString(9, entity.getContentSnippet());
		this.insertStatement.bindLong(10, entity.isStarred() ? 1 : 0);
		this.insertStatement.bindLong(11, entity.isTrashed() ? 1 : 0);
		this.insertStatement.bindLong(12, entity.getDateCreatedTimestamp());
		this.insertStatement.bindLong(13, entity.getDateUpdatedTimestamp());
		this.insertStatement.bindLong(14, entity.getTitleTimestamp());
		this.insertStatement.bindLong(15, entity.getContentTimestamp());
		this.insertStatement.bindLong(16, entity.getStarredTimestamp());
		this.insertStatement.bindLong(17, entity.getTrashedTimestamp());
		this.insertStatement.bindLong(18, entity.getFolderTimestamp());
		this.insertStatement.bindLong(19, entity.getTagsTimestamp());
		this.insertStatement.bindLong(20, entity.getReminderTimestamp());
		return this.insertStatement.executeInsert();
	}

	public boolean setTrashed(long[] ids, boolean trashed) {
		ContentValues values = new ContentValues();
		values.put("isTrashed", trashed ? 1 : 0);
		// The flag and its change time are written together; the time is the wall clock at the
		// moment of the call, not a value taken from a Note.
		values.put("_time_isTrashed", System.currentTimeMillis());
		return this.updateAll(ids, values);
	}

	public boolean setStarred(long[] ids, boolean starred) {
		ContentValues values = new ContentValues();
		values.put("isStarred", starred ? 1 : 0);
		values.put("_time_isStarred", System.currentTimeMillis());
		return this.updateAll(ids, values);
	}

	public boolean touchFolderTime(long[] ids) {
		ContentValues values = new ContentValues();
		// Only the time column changes here; no folder data is written to this table.
		values.put("_time_folder", System.currentTimeMillis());
		return this.updateAll(ids, values);
	}

	/**
	 * Takes a single id and goes through updateOne, unlike the other touch methods, which take an
	 * array.
	 */
	public boolean touchReminderTime(long id) {
		ContentValues values = new ContentValues();
		values.put("_time_reminder", System.currentTimeMillis());
		return this.updateOne(id, values);
	}

	public boolean touchTagsTime(long[] ids) {
		ContentValues values = new ContentValues();
		values.put("_time_tags", System.currentTimeMillis());
		return this.updateAll(ids, values);
	}

	public boolean updateNote(Note entity) {
		// This method puts neither _created nor _filePartOfYear, so a note's part of year stays as
		// it was set at insert time.
		ContentValues values = this.toContentValues(entity);
		// note
		values.put("dateCreated", entity.getDateCreated().getTimeInMillis());
		values.put("dateUpdated", entity.getDateUpdated().getTimeInMillis());
		values.put("title", entity.getTitle());
		values.put("content", entity.getContent());
		values.put("contentSnippet", entity.getContentSnippet());
		values.put("isStarred", entity.isStarred() ? 1 : 0);
		values.put("isTrashed", entity.isTrashed() ? 1 : 0);
		values.put("_time_dateCreated", entity.getDateCreatedTimestamp());
		values.put("_time_dateUpdated", entity.getDateUpdatedTimestamp());
		values.put("_time_title", entity.getTitleTimestamp());
		values.put("_time_content", entity.getContentTimestamp());
		values.put("_time_isStarred", entity.getStarredTimestamp());
		values.put("_time_isTrashed", entity.getTrashedTimestamp());
		values.put("_time_folder", entity.getFolderTimestamp());
		values.put("_time_tags", entity.getTagsTimestamp());
		values.put("_time_reminder", entity.getReminderTimestamp());

		return this.database.update(this.getTableName(), values, this.idEqualsClause(), this.idArgs(entity.getId())) > 0;
	}

	@Override
	protected String getTableName() {
		return "note";
	}

	public boolean deleteNote(Note entity) {
		// Ids of zero or less return false without issuing a delete.
		return entity.getId() > 0 && this.deleteByIds(new long[]{ entity.getId() });
	}

	public Note getNoteById(long id) {
		// Returns null when no row has this id.
		Cursor cursor = this.database.query(this.getTableName(), columns, this.idEqualsClause(), this.idArgs(id), null, null, null, "1");

		Note note = null;
		if (cursor.moveToFirst()) {
			note = this.cursorToNote(cursor);
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return note;
	}
}
