/*
 * Reads a folder row by column name from the wrapped cursor. Each getter looks up the column index
 * on every call and reads the current row.
 */
package app.notes;

import android.database.Cursor;
import android.database.CursorWrapper;

public class FolderCursor extends CursorWrapper {
    public FolderCursor(Cursor cursor) {
        super(cursor);
    }
    
    public long getId() {
        return getLong(getColumnIndex("_id"));
    }
    
    public String getName() {
        return getString(getColumnIndex("name"));
    }
    
    public int getNoteCount() {
        return getInt(getColumnIndex("noteCount"));
    }
}
