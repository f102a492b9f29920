/*
 * Reads and writes folder rows in the "folder" table, mapping each row to a Folder and back.
 * Queries go through readFolders or a single-row cursor read, and both hand each row to
 * cursorToFolder. Inserts reuse one precompiled statement held for the life of the object, so each
 * insert rebinds its parameters on that shared statement. Updates build a ContentValues map, and
 * deletes go through the inherited deleteByIds, but only for ids above zero.
 */
package notes.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import app.notes.Folder;

import java.util.ArrayList;
import java.util.List;

public class FolderDao extends SoftDeleteTable {
	/**
	 * Projection used by every folder query; it must name every column that cursorToFolder reads
	 * by name.
	 */
	private static final String[] columns = new String[] {
		"_id",
		"_time_IsDeleted",
		"name",
		"position",
		"_time_name",
		"_time_position",
	};
	private final SQLiteStatement insertStatement;

	public FolderDao(SQLiteOpenHelper helper) {
		super(helper);
		// precompiled insert statement
		this.insertStatement = this.database.compileStatement(
				"INSERT INTO " + this.getTableName() + "(" +
						"_id, _time_IsDeleted, name, position, _time_name, _time_position" +
						") values (?, ?, ?, ?, ?, ?)"
		);
	}

	/**
	 * Returns null only for a null cursor. The setters run between disableTimestamps and
	 * enableTimestamps, so enableTimestamps stays the last step, after the stored _time_ values
	 * are set.
	 */
	private Folder cursorToFolder(Cursor cursor) {
		Folder folder = null;
		if (cursor != null) {
			folder = new Folder();
			folder.disableTimestamps();

			this.readCursor(cursor, folder);

			folder.setName(getString(cursor, "name"));
			folder.setPosition(getInt(cursor, "position"));
			folder.setNameModified(getLong(cursor, "_time_name"));
			folder.setPositionModified(getLong(cursor, "_time_position"));

			folder.enableTimestamps();
		}
		return folder;
	}

	/**
	 * Walks every row from the first one, skipping null results, and closes the cursor when done,
	 * so callers must not use it afterwards; an empty cursor gives an empty list.
	 */
	private List readFolders(Cursor cursor) {
		List list = new ArrayList();
		if (cursor.moveToFirst()) {
			do {
				Folder folder = this.cursorToFolder(cursor);
				if (folder != null) {
					list.add(folder);
				}
			} while (cursor.moveToNext());
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return list;
	}

	public List getAllFolders() {
		// Rows come back sorted by name ascending, and no row filter is applied.
		Cursor cursor = this.database.query(this.getTableName(), columns, null, null, null, null, "name ASC", null);

		return this.readFolders(cursor);
	}

	public long insertFolder(Folder entity) {
		logCall("save", String.valueOf(entity.getId()));
		// bindValues runs first on the shared statement; this method then binds positions 3 to 6
		// itself, in the column order of the INSERT.
		this.bindValues(this.insertStatement, entity);
		// folder
		this.insertStatement.bindString(3, entity.getName());
		this.insertStatement.bindLong(4, entity.getPosition());
		this.insertStatement.bindLong(5, entity.getNameModified());
		this.insertStatement.bindLong(6, entity.getPositionModified());

		return this.insertStatement.executeInsert();
	}

	public boolean updateFolder(Folder folder) {
		logCall("update", String.valueOf(folder.getId()));
		ContentValues values = this.toContentValues(folder);
		values.put("name", folder.getName());
		values.put("position", folder.getPosition());
		values.put("_time_name", folder.getNameModified());
		values.put("_time_position", folder.getPositionModified());

		return this.database.update(this.getTableName(), values, this.idEqualsClause(), this.idArgs(folder.getId())) > 0;
	}

	@Override
	protected String getTableName() {
		return "folder";
	}

	public boolean deleteFolder(Folder entity) {
		logCall("delete", String.valueOf(entity.getId()));
		// An id of zero or less short-circuits to false without touching the database.
		return entity.getId() > 0 && this.deleteByIds(new long[]{ entity.getId() });
	}

	public Folder getFolderById(long id) {
		// The limit of "1" means at most one row is read, and the method returns null when no row
		// matches.
		Cursor cursor = this.database.query(this.getTableName(), columns, this.idEqualsClause(), this.idArgs(id), null, null, null, "1");

		Folder folder = null;
		if (cursor.moveToFirst()) {
			folder = cursorToFolder(cursor);
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return folder;
	}
}
