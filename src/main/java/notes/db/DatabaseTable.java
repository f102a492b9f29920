/*
 * Base class for table access. It takes the writable database once from the helper and offers row
 * counts, deletion and existence checks by _id, and clause and argument builders that subclasses
 * combine with their own queries. Subclasses supply only the table name, and every query here runs
 * against getTableName().
 */
package notes.db;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.util.CursorValueReader;
import app.util.LongArrayUtils;
import app.util.Logger2;
import app.util.StringUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class DatabaseTable {

    /**
     * Taken in the constructor and shared by all queries of the subclasses.
     */
    protected SQLiteDatabase database;

    public DatabaseTable(SQLiteOpenHelper databaseHelper) {
        this.database = databaseHelper.getWritableDatabase();
    }

    protected static boolean getBoolean(Cursor cursor, String columnName) {
        return CursorValueReader.getBoolean(cursor, columnName);
    }

    protected static int getInt(Cursor cursor, String columnName) {
        return CursorValueReader.getInt(cursor, columnName);
    }

    protected static long getLong(Cursor cursor, String columnName) {
        return CursorValueReader.getLong(cursor, columnName);
    }

    protected static String getString(Cursor cursor, String columnName) {
        return CursorValueReader.getString(cursor, columnName);
    }

    public long count() {
        return DatabaseUtils.queryNumEntries(this.database, getTableName());
    }

    public boolean deleteByIds(long[] ids) {
        // Chunks of at most 100 ids keep the placeholder count of each DELETE bounded; for
        // example, 250 ids run as three statements of 100, 100 and 50.
        List parts = LongArrayUtils.partitionLongs(ids, 100);
        int deleteCount = 0;
        for (int i = 0; i < parts.size(); i++) {
            deleteCount += database.delete(getTableName(), idInClause((long[]) parts.get(i)), idsArgs((long[]) parts.get(i)));
        }
        // True if any chunk removed at least one row.
        return deleteCount > 0;
    }

    public boolean existsById(long id) {
        boolean exists = false;
        // The limit "1" stops at the first match, so a count of one means the id exists.
        Cursor cursor = database.query(getTableName(),
                null,
                idEqualsClause(),
                idArgs(id),
                null, null, null, "1");
        if (cursor.getCount() == 1) {
            exists = true;
        }
        cursor.close();
        return exists;
    }

    /**
     * Every _id of the table as a modifiable set.
     */
    public Set<Long> getIdSet() {
        Set<Long> ids = new HashSet<>();
        for (long id : getLongColumn("_id")) {
            ids.add(id);
        }
        return ids;
    }

    protected long[] getLongColumn(String column) {
        Cursor cursor = this.database.query(getTableName(), new String[]{column}, null, null, null, null, null);
        // The array is sized from the cursor's count and filled in cursor order; the cursor is
        // closed before the array is returned.
        long[] result = new long[cursor.getCount()];
        if (cursor.moveToFirst()) {
            int i = 0;
            while (true) {
                int i2 = i + 1;
                result[i] = cursor.getLong(0);
                if (!cursor.moveToNext()) {
                    break;
                }
                i = i2;
            }
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return result;
    }

    protected abstract String getTableName();

    protected String[] idArgs(long id) {
        return new String[]{String.valueOf(id)};
    }

    protected String[] idsArgs(long[] ids) {
        return LongArrayUtils.toStringArray(ids);
    }

    protected String columnEqualsClause(String column) {
        return column + " = ?";
    }

    protected String columnInClause(String column, long[] ids) {
        // The placeholder count comes from ids.length, so the arguments must be built from the
        // same ids, as idsArgs(ids) does.
        return column + " IN (" + StringUtils.makePlaceholders(ids.length) + ")";
    }

    protected String idEqualsClause() {
        return columnEqualsClause("_id");
    }

    protected String idInClause(long[] ids) {
        return columnInClause("_id", ids);
    }

    protected void logCall(String method, String message) {
        // Produces lines such as "TagStore.save: 12", using the name of the runtime class.
        Logger2.logInfo(String.format("%s.%s: %s", getClass().getSimpleName(), method, message));
    }
}
