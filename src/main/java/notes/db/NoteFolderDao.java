/*
 * Stores note-to-folder links in the noteFolder table as pairs of note and folder ids. Links are
 * added with one reused precompiled statement, removed per note, and looked up in both directions:
 * the folder for a note, and all notes in a folder. Every cursor is closed before its method
 * returns.
 */
package notes.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

public class NoteFolderDao extends DatabaseTable {
	private final SQLiteStatement insertStatement;

	public NoteFolderDao(SQLiteOpenHelper helper) {
		super(helper);
		// precompiled insert statement
		this.insertStatement = this.database.compileStatement(
			"INSERT INTO " + this.getTableName() + "(" +
				"noteId, folderId" +
				") VALUES (?, ?)"
		);
	}

	@Override
	protected String getTableName() {
		return "noteFolder";
	}

	public boolean deleteByNoteId(long noteId) {
		return this.database.delete(
			this.getTableName(),
			"noteId = ?",
			new String[]{ String.valueOf(noteId) }
		) > 0;
	}

	/**
	 * Returns null when the note has no link. Because of the limit of "1", only one folder id
	 * comes back even if the note has several links.
	 */
	public Long getFolderIdForNote(long noteId) {
		Cursor cursor = this.database.query(
			this.getTableName(),
			new String[]{ "folderId" },
			"noteId = ?",
			new String[]{ String.valueOf(noteId) },
			null,
			null,
			null,
			"1"
		);

		Long folderId = null;
		if (cursor.moveToFirst()) {
			folderId = cursor.getLong(0);
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return folderId;
	}

	public long[] getNoteIdsInFolder(long folderId) {
		Cursor cursor = this.database.query(
			this.getTableName(),
			new String[]{ "noteId" },
			"folderId = ?",
			new String[]{ String.valueOf(folderId) },
			null,
			null,
			null
		);

		// The array is sized from the row count and filled in cursor order; a folder with no notes
		// yields an empty array.
		long[] noteIds = new long[cursor.getCount()];
		if (cursor.moveToFirst()) {
			int i = 0;
			do {
				noteIds[i++] = cursor.getLong(0);
			} while (cursor.moveToNext());
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return noteIds;
	}

	public long insertNoteFolder(long noteId, long folderId) {
		// Old bindings are cleared before both positions are rebound, because the statement is
		// shared across calls.
		this.insertStatement.clearBindings();
		this.insertStatement.bindLong(1, noteId);
		this.insertStatement.bindLong(2, folderId);

		return this.insertStatement.executeInsert();
	}
}
