/*
 * Creates the folder table and two triggers that keep the deletedFolder table in step with it, and
 * migrates older schemas. createFolderSchema must create the table before the triggers, because
 * each trigger is declared ON folder. Deleting a folder row records its id in deletedFolder, and
 * inserting a row with that id removes it again. upgradeFolderSchema only adds columns for
 * databases older than version 2.
 */
package notes.db;

import android.database.sqlite.SQLiteDatabase;

import app.util.Logger2;

public abstract class FolderSchema extends ColumnSchema {

	private static void createFolderDeleteTrigger(SQLiteDatabase db) {
		// records the id of every deleted folder in deletedFolder
		StringBuilder statement = new StringBuilder();
		statement.append("CREATE TRIGGER IF NOT EXISTS folderDelete AFTER DELETE ON folder ");
		statement.append("BEGIN ");
		// INSERT OR REPLACE keeps a single entry per id when the same id is deleted more than
		// once.
		statement.append("INSERT OR REPLACE INTO deletedFolder (_id) ");
		statement.append("VALUES(OLD._id); ");
		statement.append("END");
		db.execSQL(statement.toString());
	}

	private static void createFolderInsertTrigger(SQLiteDatabase db) {
		// removes an inserted folder from deletedFolder
		StringBuilder statement = new StringBuilder();
		statement.append("CREATE TRIGGER IF NOT EXISTS folderInsert AFTER INSERT ON folder ");
		statement.append("BEGIN ");
		// Clears the id from deletedFolder, so a folder inserted again under a deleted id is no
		// longer listed there.
		statement.append("DELETE FROM deletedFolder WHERE _id = NEW._id; ");
		statement.append("END");
		db.execSQL(statement.toString());
	}

	private static void createFolderTable(SQLiteDatabase db) {
		StringBuilder statement = new StringBuilder();
		statement.append("CREATE TABLE folder (");
		// The folder columns follow whatever appendBaseColumns writes; the last column has no
		// trailing comma because ");" closes the list.
		appendBaseColumns(statement);
		// folder cols
		statement.append("name TEXT, ");
		statement.append("position INTEGER DEFAULT 0, ");
		statement.append("_time_name INTEGER DEFAULT 0, ");
		statement.append("_time_position INTEGER DEFAULT 0");
		// folder cols end
		statement.append(");");
		db.execSQL(statement.toString());
	}

	public static void createFolderSchema(SQLiteDatabase db) {
		createFolderTable(db);
		createFolderInsertTrigger(db);
		createFolderDeleteTrigger(db);
		Logger2.logInfo(String.format("Table \"%s\" created.", "folder"));
	}

	public static void upgradeFolderSchema(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (newVersion > oldVersion) {
			// For example, going from version 1 to 3 adds the column, while going from 2 to 3
			// changes nothing.
			if (oldVersion < 2) {
				// adds the _time_IsDeleted column
				db.execSQL("ALTER TABLE folder ADD COLUMN _time_IsDeleted INTEGER DEFAULT 0;");
			}
		}
	}
}
