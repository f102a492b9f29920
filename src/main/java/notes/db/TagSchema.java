/*
 * Creates the tag table with the shared base columns, a name, a position and a change time for
 * each of those two fields. It also creates two triggers that keep the deletedTag table in step
 * with deletions. Upgrading from a version below 2 adds the _time_IsDeleted column.
 */
package notes.db;

import android.database.sqlite.SQLiteDatabase;

import app.util.Logger2;

public abstract class TagSchema extends ColumnSchema {
    private static void createDeleteTrigger(SQLiteDatabase database) {
        // Each deleted tag id is recorded in deletedTag; OR REPLACE keeps a single row per id when
        // the same id is deleted again.
        database.execSQL(new StringBuilder().append("CREATE TRIGGER IF NOT EXISTS tagDelete AFTER DELETE ON tag BEGIN ").append("INSERT OR REPLACE INTO deletedTag (_id) ").append("VALUES(OLD._id); ").append("END").toString());
    }

    private static void createInsertTrigger(SQLiteDatabase database) {
        database.execSQL(new StringBuilder()
                        .append("CREATE TRIGGER IF NOT EXISTS tagInsert AFTER INSERT ON tag BEGIN ")
                        .append( "DELETE FROM deletedTag WHERE _id = NEW._id; ")
                        .append("END")
                        .toString());
    }

    private static void createTagTable(SQLiteDatabase database) {
        StringBuilder builder = new StringBuilder();

        builder.append("CREATE TABLE tag (");
        ColumnSchema.appendBaseColumns(builder);
        database.execSQL(builder
                .append("name TEXT, ")
                .append("position INTEGER DEFAULT 0, ")
                .append("_time_name INTEGER DEFAULT 0, ")
                .append("_time_position INTEGER DEFAULT 0")
                .append(");").toString());
    }

    public static void createTagSchema(SQLiteDatabase database) {
        // The table is created before the triggers that are defined ON tag.
        createTagTable(database);
        createInsertTrigger(database);
        createDeleteTrigger(database);
        Logger2.logInfo(String.format("Table \"%s\" created.", "tag"));
    }

    public static void upgradeTagSchema(SQLiteDatabase database, int oldVersion, int newVersion) {
        // For example, upgrading from 1 to 3 adds the column, while upgrading from 2 to 3 leaves
        // the table as it is.
        if ((newVersion > oldVersion) && (oldVersion < 2)) {
            database.execSQL("ALTER TABLE tag ADD COLUMN _time_IsDeleted INTEGER DEFAULT 0;");
        }
    }
}
