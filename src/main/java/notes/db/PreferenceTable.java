package notes.db;

import android.database.sqlite.SQLiteDatabase;

import app.util.Logger2;

/**
 * Table structure.
 */
public abstract class PreferenceTable extends KeyValueSchema {

    /**
     * Create table structure.
     *
     * @param db Database.
     */
    public static void create(SQLiteDatabase db) {
        createKeyValueTable(db, "preference");
        Logger2.logInfo(String.format("Table \"%s\" created.", "preference"));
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
