package notes.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import app.notes.Folder;

import java.util.ArrayList;
import java.util.List;

public class DeletedFolderTable extends TimestampedTable
{
    /**
     * Both columns of the deletedFolder table.
     */
    private static final String[] projection = new String[] {
            "_id",
            "_time" } ;

    /**
     * Field initializers run after super(openHelper) returns, so database is already set here. A
     * plain INSERT fails on an existing _id, so rows already present go through updateFolder.
     */
    private final SQLiteStatement insertStatement =
            database.compileStatement(
                    "INSERT INTO deletedFolder(_id, _time) values (?, ?)") ;

    public DeletedFolderTable(SQLiteOpenHelper openHelper)
    {
        super(openHelper) ;
    }

    /**
     * Converts a result set row to a deleted folder reference.
     *
     * @param cursor
     *            The current cursor position.
     * @return The stored folder data, or {@code null} if the cursor is
     *         {@code null}.
     */
    private Folder readFolder(Cursor cursor)
    {
        Folder folder = null ;
        if (cursor != null)
        {
            folder = new Folder() ;
            // Timestamps stay disabled until every field is read and are switched back on before
            // the folder is returned.
            folder.disableTimestamps() ;

            readTimestampFields(cursor, folder) ;

            folder.enableTimestamps() ;
        }

        return folder ;
    }

    /**
     * Converts a result set to a list of folders.
     *
     * @param cursor
     *            The cursor to read the item data from.
     * @return The recreated folders.
     */
    private List readFolders(Cursor cursor)
    {
        List folders = new ArrayList<>() ;

        // An empty result gives an empty list. The cursor is closed in either case.
        if (cursor.moveToFirst())
        {
            do
            {
                Folder folder = readFolder(cursor) ;
                // readFolder returns null only for a null cursor, so no row is dropped here.
                if (folder != null)
                {
                    folders.add(folder) ;
                }
            }
            while (cursor.moveToNext()) ;
        }

        if (!cursor.isClosed()) cursor.close() ;

        return folders ;
    }

    @Override
    protected String getTableName()
    {
        return "deletedFolder" ;
    }

    public List getAllFolders()
    {
        Cursor cursor = database
                .query(getTableName(), projection, null, null, null, null, null,
                        null) ;

        return readFolders(cursor) ;
    }

    /**
     * Saves a folder.
     * @param folder The folder to store.
     * @return The row ID for the folder.
     */
    public long saveFolder(Folder folder) {
        logCall("save deleted", "" + folder.getId()) ;

        bindStatement(insertStatement, folder) ;

        return insertStatement.executeInsert() ;
    }

    /**
     * Updates a folder.
     *
     * @param folder The folder to store.
     * @return Returns {@code true} if a row was updated.
     */
    public boolean updateFolder(Folder folder)
    {
        logCall("update deleted", "" + folder.getId()) ;

        ContentValues values = buildContentValues(folder) ;

        // True only if a row with this ID already exists. A missing row is not inserted.
        return database.update(getTableName(), values,
                idEqualsClause(), idArgs(folder.getId())) > 0 ;
    }
}
