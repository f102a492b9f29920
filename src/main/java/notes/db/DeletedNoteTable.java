/*
 * Stores removed notes in the deletedNote table as id, time, creation time and quarter label.
 * Saving first binds the shared timestamp fields, then binds the creation time and the quarter
 * derived from that same instant into a precompiled insert. Reads rebuild Note objects with
 * timestamp handling switched off during the copy. Quarter queries list, count or enumerate rows
 * by the stored label, so they find a note only when its label was written as
 * YearQuarter.toString().
 */
package notes.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import app.about.YearQuarter;
import app.notes.Note;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeletedNoteTable extends TimestampedTable
{
    private static final String[] projection = new String[] {
            "_id",
            "_time",
            "_created" } ;

    /**
     * Compiled once per instance and rebound on every saveNote call.
     */
    private final SQLiteStatement insertStatement =
            database.compileStatement("INSERT INTO deletedNote(_id, _time, _created, _filePartOfYear) VALUES (?, ?, ?, ?)") ;

    public DeletedNoteTable(SQLiteOpenHelper openHelper)
    {
        super(openHelper) ;
    }

    @Override
    protected String getTableName()
    {
        return "deletedNote" ;
    }

    /**
     * Converts a result set row to a deleted note.
     *
     * @param cursor
     *            The current cursor position.
     * @return The stored note data, or {@code null} if the cursor is
     *         {@code null}.
     */
    private Note readNote(Cursor cursor)
    {
        Note note = null ;
        if (cursor != null)
        {
            note = new Note() ;
            // Timestamp handling on the note is switched off only while row values are copied in,
            // and switched back on before the note is returned.
            note.disableTimestamps() ;

            readTimestampFields(cursor, note) ;
            // Puts the row's creation time into the note's own date. The deletion time comes in
            // through readTimestampFields.
            note.getDate().setTimeInMillis(getLong(cursor, "_created")) ;

            note.enableTimestamps() ;
        }

        return note ;
    }

    /**
     * Converts a result set to a list of deleted notes.
     *
     * @param cursor
     *            The cursor to read the item data from.
     * @return The recreated deleted notes.
     */
    private List readNotes(Cursor cursor)
    {
        // Sized to the row count. The null check never drops a row here, because readNote returns
        // null only for a null cursor.
        List notes = new ArrayList<>(cursor.getCount()) ;

        if (cursor.moveToFirst())
        {
            do
            {
                Note note = readNote(cursor) ;
                if (note != null)
                {
                    notes.add(note) ;
                }
            }
            while (cursor.moveToNext()) ;
        }

        // The method closes the cursor it is given, so callers must not use that cursor
        // afterwards.
        if (!cursor.isClosed()) cursor.close() ;

        return notes ;
    }

    public long saveNote(Note note)
    {
        bindStatement(insertStatement, note) ;
        // Columns three and four of the insert hold the creation time in milliseconds and the
        // quarter label from that same instant. A note created in a given quarter is therefore
        // found later by that quarter's string.
        insertStatement.bindLong(3, note.getDate().getTimeInMillis()) ;
        insertStatement.bindString(4, new YearQuarter(note.getDate().getTimeInMillis()).toString()) ;

        // _id is the INTEGER PRIMARY KEY, so the returned row id equals the stored id. An id that
        // already exists violates that key.
        return insertStatement.executeInsert() ;
    }

    public boolean updateNote(Note note)
    {
        ContentValues values = buildContentValues(note) ;

        // True when at least one row with this note's id changed. False when that id is absent.
        return database.update(getTableName(), values,
                idEqualsClause(), idArgs(note.getId())) > 0 ;
    }

    /**
     * Lists all deleted notes of a quarter.
     *
     * @param folderName
     *            The quarter of the notes to query.
     * @return Returns the deleted notes.
     */
    public List getNotesInFolder(YearQuarter folderName)
    {
        // Selects rows whose label equals folderName.toString(), the same form saveNote writes. No
        // ORDER BY is given, so the list comes back in whatever order SQLite returns.
        Cursor cursor = database
                .query(getTableName(), projection, String
                                .format("%s='%s'", "_filePartOfYear", folderName.toString()), null, null, null,
                        null) ;

        return readNotes(cursor) ;
    }

    public long countNotesInFolder(YearQuarter folderName)
    {
        // Uses the same selection text as getNotesInFolder, so for a given quarter the count
        // matches that list's size. It is zero when no rows match.
        return DatabaseUtils.queryNumEntries(database, getTableName(),
                String.format("%s='%s'", "_filePartOfYear", folderName.toString())) ;
    }

    public Set getDistinctFolders()
    {
        String sql = MessageFormat.format("SELECT DISTINCT {0} FROM {1}",
                "_filePartOfYear", "deletedNote") ;
        Cursor cursor = database.rawQuery(sql, null) ;

        // Each distinct label is parsed back into a YearQuarter. The set holds one entry per
        // quarter with at least one deleted note, and is empty when the table is.
        Set result = new HashSet<>(cursor.getCount()) ;
        if (cursor.moveToFirst())
        {
            do
            {
                YearQuarter year = new YearQuarter(cursor.getString(0)) ;
                result.add(year) ;
            }
            while (cursor.moveToNext()) ;
        }

        if (!cursor.isClosed()) cursor.close() ;

        return result ;
    }
}
