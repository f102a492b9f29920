package notes.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import app.notes.Tag;

import java.util.ArrayList;
import java.util.List;

public class DeletedTagTable extends TimestampedTable
{
    /**
     * Both columns of the deletedTag table.
     */
    private static final String[] projection = new String[] {
            "_id",
            "_time" } ;

    /**
     * Initialized after super(openHelper) has set database. A plain INSERT fails on an existing
     * _id, so rows already present go through updateTag.
     */
    private final SQLiteStatement insertStatement =
            database.compileStatement("INSERT INTO deletedTag(_id, _time) values (?, ?)") ;

    public DeletedTagTable(SQLiteOpenHelper openHelper)
    {
        super(openHelper) ;
    }

    /**
     * Converts a result set row to a deleted tag reference.
     *
     * @param cursor
     *            The current cursor position.
     * @return The stored tag data, or {@code null} if the cursor is
     *         {@code null}.
     */
    private Tag readTag(Cursor cursor)
    {
        Tag tag = null ;
        if (cursor != null)
        {
            tag = new Tag() ;
            // Timestamps stay disabled until every field is read and are switched back on before
            // the tag is returned.
            tag.disableTimestamps() ;

            readTimestampFields(cursor, tag) ;

            tag.enableTimestamps() ;
        }

        return tag ;
    }

    /**
     * Converts a result set to a list of tags.
     *
     * @param cursor
     *            The cursor to read the item data from.
     * @return The recreated tags.
     */
    private List readTags(Cursor cursor)
    {
        List tags = new ArrayList<>() ;

        // An empty result gives an empty list. The cursor is closed in either case.
        if (cursor.moveToFirst())
        {
            do
            {
                Tag tag = readTag(cursor) ;
                // readTag returns null only for a null cursor, so no row is dropped here.
                if (tag != null)
                {
                    tags.add(tag) ;
                }
            }
            while (cursor.moveToNext()) ;
        }

        if (!cursor.isClosed()) cursor.close() ;

        return tags ;
    }


    @Override
    protected String getTableName()
    {
        return "deletedTag" ;
    }

    public List getAllTags()
    {
        Cursor cursor = database
                .query(getTableName(), projection, null, null, null, null, null, null) ;

        return readTags(cursor) ;
    }

    /**
     * Saves a tag.
     * @param tag The tag to save.
     * @return The rowID of the tag.
     */
    public long saveTag(Tag tag)
    {
        logCall("save deleted", "" + tag.getId()) ;

        bindStatement(insertStatement, tag) ;

        return insertStatement.executeInsert() ;
    }

    /**
     * Updates a tag.
     *
     * @param tag The tag to update.
     * @return Returns {@code true} if a row was updated.
     */
    public boolean updateTag(Tag tag)
    {
        logCall("update deleted", "" + tag.getId()) ;

        ContentValues values = buildContentValues(tag) ;

        // True only if a row with this ID already exists. A missing row is not inserted.
        return database.update(getTableName(), values,
                idEqualsClause(), idArgs(tag.getId())) > 0 ;
    }
}
