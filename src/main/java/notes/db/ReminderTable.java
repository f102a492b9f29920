/*
 * Defines the noteReminder table, where each row ties a reminder date to a note, with a done date
 * and alarm and notification ids that default to 0. The same createTable serves both a fresh
 * install and the upgrade from versions below 3. IF NOT EXISTS keeps a second run from failing.
 */
package notes.db;

import android.database.sqlite.SQLiteDatabase;

import app.util.Logger2;

/**
 * Table structure.
 */
public abstract class ReminderTable {

    private static void createTable(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS noteReminder (" +
                "_id INTEGER PRIMARY KEY, " +
                "noteId INTEGER NOT NULL, " +
                "reminderDate INTEGER NOT NULL, " +
                "markedAsDoneDate INTEGER DEFAULT 0, " +

                "alarmId INTEGER DEFAULT 0, " +
                "notificationId INTEGER DEFAULT 0, " +

                "FOREIGN KEY(noteId) REFERENCES note(_id) ON DELETE CASCADE" +
                ");";
        // Rows are removed with their note only when SQLite foreign-key enforcement is on for the
        // connection; the CASCADE clause alone does not turn it on.
        db.execSQL(sql);
    }

    /**
     * Create table structure.
     *
     * @param db Database.
     */
    public static void create(SQLiteDatabase db) {
        createTable(db);
        Logger2.logInfo(String.format("Table \"%s\" created.", "noteReminder"));
    }

    /**
     * Upgrade table.
     *
     * @param db     Database.
     * @param oldVer Old Version.
     * @param newVer New Version.
     */
    public static void upgrade(SQLiteDatabase db, int oldVer, int newVer) {
        if (newVer > oldVer) {
            if (oldVer < 3) {
                // Databases older than version 3 have no reminder table, so it is created here
                // with the same definition a fresh install uses.
                createTable(db);
                Logger2.logInfo(String.format("Table \"%s\" created.", "noteReminder"));
            }
        }
    }
}
