/*
 * Creates the key-value table "syncInfo" and logs it; the upgrade step is empty, so version
 * changes leave the table untouched.
 */
package notes.db;

import android.database.sqlite.SQLiteDatabase;

import app.util.Logger2;

public abstract class SyncInfoSchema extends KeyValueSchema {
    public static void createSyncInfoTable(SQLiteDatabase database) {
        createKeyValueTable(database, "syncInfo");
        Logger2.logInfo(String.format("Table \"%s\" created.", "syncInfo"));
    }

    public static void upgradeSyncInfoTable(SQLiteDatabase ignored_database, int ignored_oldVersion, int ignored_newVersion) {
    }
}
