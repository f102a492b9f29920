/*
 * Stores reminders in the noteReminder table and maps each row to a Reminder and back. The
 * column-to-property mapping is the same in the read, update and insert methods: noteId holds
 * repeatInterval, markedAsDoneDate holds lastFired, alarmId holds pattern and notificationId holds
 * priority. Lookups go by reminder id, by one note id, or by many note ids in partitions. Each
 * list query passes through readReminders, which closes its cursor. Inserts reuse one precompiled
 * statement that is cleared before each use.
 */
package notes.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import app.notes.Reminder;
import app.util.LongArrayUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class ReminderDao extends DatabaseTable {
	private static final String[] columns = new String[] {
		"_id",
		"noteId",
		"reminderDate",
		"markedAsDoneDate",
		"alarmId",
		"notificationId",
	};
	private final SQLiteStatement insertStatement;

	public ReminderDao(SQLiteOpenHelper helper) {
		super(helper);
		// precompiled insert statement
		this.insertStatement = this.database.compileStatement(
				"INSERT INTO " + this.getTableName() + "(" +
						"_id, noteId, reminderDate, markedAsDoneDate, alarmId, notificationId" +
						") values (?, ?, ?, ?, ?, ?)"
		);
	}

	/**
	 * Unlike the folder and note readers, this one sets the id directly and does not call
	 * readCursor or toggle timestamps.
	 */
	private Reminder cursorToReminder(Cursor cursor) {
		Reminder reminder = null;
		if (cursor != null) {
			reminder = new Reminder();
			reminder.setId(getLong(cursor, "_id"));
			// The noteId column is read into repeatInterval; updateReminder and insertReminder
			// write the same property back to noteId.
			reminder.setRepeatInterval(getLong(cursor, "noteId"));
			reminder.setDate(getLong(cursor, "reminderDate"));
			reminder.setLastFired(getLong(cursor, "markedAsDoneDate"));
			reminder.setPattern(getInt(cursor, "alarmId"));
			reminder.setPriority(getInt(cursor, "notificationId"));
		}
		return reminder;
	}

	private List readReminders(Cursor cursor) {
		List list = new ArrayList();
		if (cursor.moveToFirst()) {
			do {
				Reminder reminder = this.cursorToReminder(cursor);
				if (reminder != null) {
					list.add(reminder);
				}
			} while (cursor.moveToNext());
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return list;
	}

	/**
	 * The dates are stored as epoch milliseconds taken from getDate and getLastFired. The row is
	 * matched by the Reminder's id, and the method returns true only if a row changed.
	 */
	public boolean updateReminder(app.notes.Reminder entity) {
		ContentValues values = new ContentValues();
		values.put("noteId", entity.getRepeatInterval());
		values.put("reminderDate", entity.getDate().getTimeInMillis());
		values.put("markedAsDoneDate", entity.getLastFired().getTimeInMillis());
		values.put("alarmId", entity.getPattern());
		values.put("notificationId", entity.getPriority());
		return this.database.update(this.getTableName(), values, this.idEqualsClause(), this.idArgs(entity.getId())) > 0;
	}

	@Override
	protected String getTableName() {
		return "noteReminder";
	}

	public boolean deleteByNoteId(long noteId) {
		return this.database.delete(this.getTableName(), "noteId = ?", this.idArgs(noteId)) > 0;
	}

	public app.notes.Reminder getReminderById(long reminderId) {
		Cursor cursor = this.database.query(
			this.getTableName(),
			columns,
			this.idEqualsClause(),
			this.idArgs(reminderId),
			null,
			null,
			null,
			"1"
		);

		Reminder reminder = null;
		if (cursor.moveToFirst()) {
			reminder = this.cursorToReminder(cursor);
		}

		if (!cursor.isClosed()) {
			cursor.close();
		}
		return reminder;
	}

	public List getAllReminders() {
		return this.readReminders(
				this.database.query(this.getTableName(), columns, null, null, null, null, null, null)
		);
	}

	public List getRemindersByNoteId(long noteId) {
		return this.readReminders(
			this.database.query(
				this.getTableName(),
				columns,
				"noteId = ?",
				this.idArgs(noteId),
				null,
				null,
				null,
				null
			)
		);
	}

	public List getRemindersByNoteIds(long[] ids) {
		List reminders = new ArrayList();
		// Duplicate note ids are removed before partitioning, so no note's reminders are fetched
		// twice. The lists from all partitions are appended in partition order.
		List idsPartitioned = LongArrayUtils.partitionLongs(LongArrayUtils.distinctLongs(ids), 100);
		for (int i = 0; i < idsPartitioned.size(); i++) {
			reminders.addAll(this.readReminders(
						this.database.query(this.getTableName(),
								columns,
								this.columnInClause("noteId", (long[])idsPartitioned.get(i)),
								this.idsArgs((long[])idsPartitioned.get(i)),
								null,
								null,
								null,
								null
						)
					)
			);
		}
		return reminders;
	}

	public Reminder getFirstReminderByNoteId(long noteId) {
		// The query has no ORDER BY, so "first" means the first row SQLite returns; the method
		// returns null when the note has no reminders.
		List reminders = this.getRemindersByNoteId(noteId);
		return reminders.size() > 0 ? (Reminder)reminders.get(0) : null;
	}

	public int countUpcomingReminders() {
		int count = 0;

		try {
			// The time is passed through Long.toString, because MessageFormat would otherwise
			// format the number with locale grouping separators. Only reminders dated strictly
			// after now are counted.
			String query = MessageFormat.format(
					"SELECT COUNT(*) FROM {0} WHERE {1} > {2}",
					"noteReminder",
					"reminderDate",
					Long.toString(System.currentTimeMillis())
			);

			Cursor cursor = this.database.rawQuery(query, null);
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
			cursor.close();
		} catch (Exception e) {
		}

		return count;
	}

	public long insertReminder(Reminder entity) {
		this.insertStatement.clearBindings();
		// The id is bound explicitly from the entity rather than left for SQLite to assign.
		this.insertStatement.bindLong(1, entity.getId());
		this.insertStatement.bindLong(2, entity.getRepeatInterval());
		this.insertStatement.bindLong(3, entity.getDate().getTimeInMillis());
		this.insertStatement.bindLong(4, entity.getLastFired().getTimeInMillis());
		this.insertStatement.bindLong(5, entity.getPattern());
		this.insertStatement.bindLong(6, entity.getPriority());

		return this.insertStatement.executeInsert();
	}
}
