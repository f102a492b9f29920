package notes.db;

import android.database.sqlite.SQLiteDatabase;

import app.util.Logger2;

/**
 * Table structure.
 */
public abstract class NoteTagTable {

    private static void createTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE noteTag (" +
                "noteId INTEGER NOT NULL, " +
                "tagId INTEGER NOT NULL, " +
                "FOREIGN KEY(noteId) REFERENCES note(_id) ON DELETE CASCADE, " +
                "FOREIGN KEY(tagId) REFERENCES tag(_id) ON DELETE CASCADE, " +
                "PRIMARY KEY ( noteId, tagId)" +
                ");";
        db.execSQL(sql);
    }

    /**
     * Create table structure.
     *
     * @param db Database.
     */
    public static void create(SQLiteDatabase db) {
        createTable(db);
        Logger2.logInfo(String.format("Table \"%s\" created.", "noteTag"));
    }

    /**
     * Upgrade table.
     *
     * @param db     Database.
     * @param oldVer Old Version.
     * @param newVer New Version.
     */
    public static void upgrade(SQLiteDatabase db, int oldVer, int newVer) {
    }
}
