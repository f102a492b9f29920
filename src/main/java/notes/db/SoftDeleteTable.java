package notes.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import app.notes.SyncItem;
import app.util.LongArrayUtils;

import java.util.List;

public abstract class SoftDeleteTable extends DatabaseTable
{
    public SoftDeleteTable(SQLiteOpenHelper openHelper)
    {
        super(openHelper) ;
    }

    /**
     Binds the ID and deletion time of the specified item to the prepared statement.
     */
    protected void bindValues(SQLiteStatement stmt, SyncItem item)
    {
        // Positions 1 and 2 must match the column order of the caller's statement: ID first, then
        // deletion time.
        stmt.clearBindings() ;
        stmt.bindLong(1, item.getId()) ;
        stmt.bindLong(2, item.getDeletedTimestamp()) ;
    }

    /**
     Reads the ID and deletion time of the current row into the item.
     */
    protected void readCursor(Cursor cursor, SyncItem item)
    {
        item.setId(getLong(cursor, "_id")) ;
        item.setDeletedTimestamp(getLong(cursor, "_time_IsDeleted")) ;
    }

    /**
     Converts an item to a map of field names and values.
     */
    protected ContentValues toContentValues(SyncItem item)
    {
        ContentValues values = new ContentValues() ;

        // The ID is left out, so an update built from these values never changes a row's key.
        values.put("_time_IsDeleted", item.getDeletedTimestamp()) ;

        return values ;
    }

    public long[] getAllIds()
    {
        return getLongColumn("_id") ;
    }

    /**
     * Updates a single item.
     *
     * @param id        The item ID.
     * @param values    The updated column values.
     * @return          Returns {@code true} if updated, {@code false} if no item matches the specified id.
     */
    protected boolean updateOne(long id, ContentValues values)
    {
        // Returns true only when a row with this ID exists.
        return updateAll(new long[] {id}, values) ;
    }

    /**
     * Updates all matching items.
     *
     * @param ids       The item IDs.
     * @param values    The updated column values.
     * @return          Returns {@code true} if any updates were made, {@code false} otherwise.
     */
    protected boolean updateAll(long[] ids, ContentValues values)
    {
        // IDs are updated in parts so that each IN clause carries a bounded number of bound
        // arguments, which keeps it within SQLite's limit on host parameters.
        final int limit = 100 ;     // limit of the number of items to process at once
        List<long[]> parts = LongArrayUtils.partitionLongs(ids, limit) ;
        int count = 0 ;

        for (int i = 0; i < parts.size(); ++i)
        {
            count += database.update(getTableName(), values,
                    idInClause(parts.get(i)), idsArgs(parts.get(i))) ;
        }

        // True when any part changed at least one row. If no ID matches, the result is false.
        return count > 0 ;
    }
}
