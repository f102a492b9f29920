/*
 * Base class for tables whose rows carry an _id and a _time column, which it maps to SyncItem
 * objects. It binds the id and deletion time into statements, reads them back, and sets _time for
 * many ids at once.
 */
package notes.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import app.notes.SyncItem;
import app.util.LongArrayUtils;

import java.util.List;

public abstract class TimestampedTable extends DatabaseTable {

    public TimestampedTable(SQLiteOpenHelper databaseHelper) {
        super(databaseHelper);
    }

    protected void bindStatement(SQLiteStatement statement, SyncItem item) {
        // Clears earlier bindings, then binds the id at position 1 and the deletion time at
        // position 2, so statements must list those columns first.
        statement.clearBindings();
        statement.bindLong(1, item.getId());
        statement.bindLong(2, item.getDeletedTimestamp());
    }

    protected void readTimestampFields(Cursor cursor, SyncItem item) {
        item.setId(getLong(cursor, "_id"));
        // Every item read here is flagged as deleted, with _time as its deletion time.
        item.setDeleted(true);
        item.setDeletedTimestamp(getLong(cursor, "_time"));
    }

    protected ContentValues buildContentValues(SyncItem item) {
        ContentValues values = new ContentValues();
        values.put("_time", item.getDeletedTimestamp());
        return values;
    }

    public void updateTimestamp(long id, long timestamp) {
        updateTimestamps(new long[]{id}, timestamp);
    }

    public void updateTimestamps(long[] ids, long timestamp) {
        ContentValues values = new ContentValues();
        values.put("_time", timestamp);
        // Chunks of 100 ids, as in deleteByIds; for example, 230 ids run as three UPDATEs of 100,
        // 100 and 30.
        List<long[]> parts = LongArrayUtils.partitionLongs(ids, 100);
        for (int i = 0; i < parts.size(); i++) {
            database
                    .update(getTableName(), values,
                            idInClause(parts.get(i)),
                            idsArgs(parts.get(i)));
        }
    }
}
