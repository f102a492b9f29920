/*
 * Builds and migrates the SQLite note table. create makes the table and then two triggers that
 * keep a deletedNote table in step: deleting a note records it there, and inserting a row with the
 * same _id removes that record. upgrade adds columns to databases made at older schema versions.
 * Each editable note field has a matching _time_ column that defaults to 0. The trigger bodies
 * write to deletedNote, which this class does not create.
 */
package notes.db;

import android.database.sqlite.SQLiteDatabase;

import app.util.Logger2;

/**
 * Table structure.
 */
public abstract class NoteTable extends ColumnSchema {

    /**
     * Create trigger to keep track when removing records from the table.
     *
     * @param db Database.
     */
    private static void createDeleteTrigger(SQLiteDatabase db) {
        // OLD is the removed row, so each deletion records its _id with _created and
        // _filePartOfYear. INSERT OR REPLACE replaces a clashing record instead of failing the
        // delete.
        String sql = "CREATE TRIGGER IF NOT EXISTS noteDelete AFTER DELETE ON note BEGIN " +
                "INSERT OR REPLACE INTO deletedNote (_id, _created, _filePartOfYear) " +
                "VALUES(OLD._id, OLD._created, OLD._filePartOfYear); " +
                "END";
        db.execSQL(sql);
    }

    /**
     * Create trigger to keep track when getting records into the table.
     *
     * @param db Database.
     */
    private static void createInsertTrigger(SQLiteDatabase db) {
        // Inserting a row whose id was deleted earlier clears its deletedNote record, so a
        // restored id stops being reported as deleted.
        String sql = "CREATE TRIGGER IF NOT EXISTS noteInsert AFTER INSERT ON note BEGIN " +
                "DELETE FROM deletedNote WHERE _id = NEW._id; " +
                "END";
        db.execSQL(sql);
    }

    private static void createTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE note (");

        // Base columns
        appendBaseColumns(sql);

        // Specific columns
        sql.append("_created INTEGER, ");
        // Nothing is prepended here, so the text from appendBaseColumns must end with a separator
        // for the statement to parse.
        sql.append("_filePartOfYear TEXT, ");
        sql.append("dateCreated INTEGER, ");
        sql.append("dateUpdated INTEGER, ");
        sql.append("title TEXT, ");
        sql.append("content TEXT, ");
        sql.append("contentSnippet TEXT, ");
        sql.append("isStarred INTEGER DEFAULT 0, ");
        sql.append("isTrashed INTEGER DEFAULT 0, ");
        sql.append("_time_dateCreated INTEGER DEFAULT 0, ");
        sql.append("_time_dateUpdated INTEGER DEFAULT 0, ");
        sql.append("_time_title INTEGER DEFAULT 0, ");
        sql.append("_time_content INTEGER DEFAULT 0, ");
        sql.append("_time_isStarred INTEGER DEFAULT 0, ");
        sql.append("_time_isTrashed INTEGER DEFAULT 0, ");
        sql.append("_time_folder INTEGER DEFAULT 0, ");
        sql.append("_time_tags INTEGER DEFAULT 0, ");
        // The last column has no trailing comma before the closing parenthesis, so a column added
        // after it needs the comma moved.
        sql.append("_time_reminder INTEGER DEFAULT 0");
        sql.append(");");

        db.execSQL(sql.toString());
    }

    /**
     * Create table structure.
     *
     * @param db Database.
     */
    public static void create(SQLiteDatabase db) {
        // The table is created before the triggers because CREATE TRIGGER ... ON note needs note
        // to exist.
        createTable(db);
        createInsertTrigger(db);
        createDeleteTrigger(db);
        Logger2.logInfo(String.format("Table \"%s\" created.", "note"));
    }

    /**
     * Upgrade table.
     *
     * @param db     Database.
     * @param oldVer Old Version.
     * @param newVer New Version.
     */
    public static void upgrade(SQLiteDatabase db, int oldVer, int newVer) {
        // Each step tests only oldVer. A jump from 1 to 3 runs both ALTERs in order, and a call
        // with newVer <= oldVer changes nothing.
        if (newVer > oldVer) {
            if (oldVer < 2) {
                String sql = "ALTER TABLE note ADD COLUMN _time_IsDeleted INTEGER DEFAULT 0;";
                db.execSQL(sql);
            }
            if (oldVer < 3) {
                // createTable already includes _time_reminder, so this step must only reach
                // databases created below version 3; on a newer table the ALTER would fail with a
                // duplicate column.
                String sql = "ALTER TABLE note ADD COLUMN _time_reminder INTEGER DEFAULT 0;";
                db.execSQL(sql);
            }
        }
    }
}
