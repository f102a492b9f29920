/*
 * Creates the noteFolder link table, which ties note ids to folder ids. Its upgrade step changes
 * nothing for any pair of versions.
 */
package notes.db;

import android.database.sqlite.SQLiteDatabase;

import app.util.Logger2;

public abstract class NoteFolderSchema {

	private static void createNoteFolderTableSql(SQLiteDatabase db) {
		// NoteFolder intermediate table
		StringBuilder statement = new StringBuilder();
		statement.append("CREATE TABLE noteFolder (");
		// noteFolder cols
		statement.append("noteId INTEGER NOT NULL, ");
		statement.append("folderId INTEGER NOT NULL, ");
		// With ON DELETE CASCADE, deleting a note or folder row also deletes its links when
		// foreign keys are enforced.
		statement.append("FOREIGN KEY(noteId) REFERENCES note(_id) ON DELETE CASCADE, ");
		statement.append("FOREIGN KEY(folderId) REFERENCES folder(_id) ON DELETE CASCADE, ");
		// The composite key allows each note and folder pair only once, while a note may still
		// appear with several folders.
		statement.append("PRIMARY KEY ( noteId, folderId)");
		// noteFolder cols end
		statement.append(");");
		db.execSQL(statement.toString());
	}

	public static void createNoteFolderSchema(SQLiteDatabase db) {
		createNoteFolderTableSql(db);
		Logger2.logInfo(String.format("Table \"%s\" created.", "noteFolder"));
	}

	public static void upgradeNoteFolderSchema(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
