/*
 * Creates the "sync" table, which holds one text value for each pair of account and key, and logs
 * it; the upgrade step changes nothing.
 */
package notes.db;

import android.database.sqlite.SQLiteDatabase;

import app.util.Logger2;

public abstract class SyncSchema {
    private static void createNamedSyncTable(SQLiteDatabase database, String tableName) {
        String str = "CREATE TABLE " + tableName + " (";
        // The composite primary key (account, key) lets INSERT OR REPLACE in SyncVersionStore
        // overwrite an existing value instead of adding a second row.
        database.execSQL(str +
                "account TEXT NOT NULL, " +
                "key TEXT NOT NULL, " +
                "value TEXT, " +
                "PRIMARY KEY (account, key)" +
                ");");
    }

    public static void createSyncTable(SQLiteDatabase database) {
        createNamedSyncTable(database, "sync");
        Logger2.logInfo(String.format("Table \"%s\" created.", "sync"));
    }

    public static void upgradeSyncTable(SQLiteDatabase ignored_database, int ignored_oldVersion, int ignored_newVersion) {
    }
}
