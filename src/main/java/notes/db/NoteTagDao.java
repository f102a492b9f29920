/*
 * Reads and writes the noteTag rows that link notes to tags, using the database handle set up by
 * DatabaseTable. The insert statement is compiled once in the constructor and rebound on every
 * call, so all inserts through one instance share that statement. Lookups and deletes go through
 * the query and delete helpers with the note id bound as a string argument.
 */
package notes.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

/**
 * Dao class for noteTag table.
 */
public class NoteTagDao extends DatabaseTable {

    private final SQLiteStatement insertStatement;

    public NoteTagDao(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
        // Compiling here needs the database field to be set already, which the superclass
        // constructor does.
        insertStatement = database.compileStatement("INSERT INTO noteTag(noteId, tagId) VALUES (?, ?)");
    }

    @Override
    protected String getTableName() {
        return "noteTag";
    }

    /**
     * Delete the tag links of a note.
     *
     * @param id Note Id.
     * @return True if action was successful, false otherwise.
     */
    public boolean deleteByNoteId(long id) {
        boolean ret = false;
        // delete returns the number of rows removed, so a note with no tags gives false even
        // though nothing failed.
        if (database.delete("noteTag", "noteId = ?", new String[]{String.valueOf(id)}) > 0) {
            ret = true;
        }
        return ret;
    }

    public long[] findTagIdsByNoteId(long noteId) {
        Cursor cursor = database.query("noteTag",
                new String[]{"tagId"},
                "noteId = ?",
                new String[]{String.valueOf(noteId)},
                null,
                null,
                null
        );
        // The array is sized from the row count up front, so a note with no links returns an empty
        // array rather than null.
        long[] ids = new long[cursor.getCount()];
        if (cursor.moveToFirst()) {
            int i = 0;
            do {
                ids[i++] = cursor.getLong(0);
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return ids;
    }

    public long insert(long noteId, long tagId) {
        // Clearing the bindings first keeps values from the previous call out of this one.
        // executeInsert returns the row id of the new row.
        insertStatement.clearBindings();
        insertStatement.bindLong(1, noteId);
        insertStatement.bindLong(2, tagId);
        return insertStatement.executeInsert();
    }
}
