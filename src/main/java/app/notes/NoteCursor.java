/*
 * Reads a note row by column name from the wrapped cursor. It covers plain text columns, millis
 * turned into new Calendar objects, 0/1 integers read as booleans, and newline-joined tag ids and
 * names. Every getter reads the current row, and nothing is cached.
 */
package app.notes;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.text.TextUtils;

import app.util.LongArrayUtils;

import java.util.Arrays;
import java.util.Calendar;

public class NoteCursor extends CursorWrapper {
    public NoteCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * Each call returns a new Calendar, so callers can change it without affecting other reads.
     */
    private Calendar columnToCalendar(String columnName) {
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(columnToMillis(columnName));

        return calendar;
    }

    private long columnToMillis(String columnName) {
        return getLong(getColumnIndex(columnName));
    }

    private boolean columnToBoolean(String columnName) {
        // Only exactly 1 is true; any other value, including 2, reads as false.
        return getInt(getColumnIndex(columnName)) == 1;
    }

    public String getContent() {
        return getString(getColumnIndex("content"));
    }
    
    public String getContentSnippet() {
        return getString(getColumnIndex("contentSnippet"));
    }
    
    public Calendar getDateCreated() {
        return columnToCalendar("dateCreated");
    }
    
    public long getDateCreatedMillis() {
        return columnToMillis("dateCreated");
    }

    public Calendar getDateUpdated() {
        return columnToCalendar("dateUpdated");
    }

    public long getDateUpdatedMillis() {
        return columnToMillis("dateUpdated");
    }

    /**
     * A SQL NULL folder id is returned as 0, so 0 means the note has no folder.
     */
    public long getFolderId() {
        int columnIndex = getColumnIndex("folderId");

        if (!isNull(columnIndex)) {
            return getLong(columnIndex);
        }

        return 0;
    }

    public String getFolderName() {
        String folderName = getString(getColumnIndex("folderName"));
        
        // A NULL name becomes "", so callers never get null.
        return folderName != null ? folderName : "";
    }
    
    
    public long getId() {
        return getLong(getColumnIndex("_id"));
    }
    
    
    public long getReminderMillis() {
        return columnToMillis("reminderDate");
    }
    
    
    /**
     * Example: the column "3\n12" splits into {"3", "12"}. These strings are checked against
     * String.valueOf(tagId) by LongArrayUtils.arrayContains. A NULL or empty column means no tags.
     */
    public boolean hasTag(long tagId) {
        String tagIdsJoined = getString(getColumnIndex("tagIds"));
        
        if (tagIdsJoined != null && !tagIdsJoined.isEmpty()) {
            // Tag ids are joined with newlines
            String[] tagIds = tagIdsJoined.split("\n");
            
            return LongArrayUtils.arrayContains(tagIds, String.valueOf(tagId));
        }
        
        return false;
    }
    
    
    public boolean isStarred() {
        return columnToBoolean("isStarred");
    }

    public boolean isTrashed() {
        return columnToBoolean("isTrashed");
    }
    
    
    public Calendar getReminderDate() {
        Calendar reminderDate = null;
        long reminderMillis = getReminderMillis();
        
        // Millis of 0 or less mean no reminder, so null is returned instead of a Calendar.
        if (reminderMillis > 0) {
            reminderDate = Calendar.getInstance();        
            reminderDate.setTimeInMillis(reminderMillis);
        }
        
        return reminderDate;
    }
    
    
    public boolean isMarkedAsDone() {
        // A positive done time means done; 0 means not done.
        return getMarkedAsDoneMillis() > 0;
    }
    
    
    /**
     * Same rule as getReminderDate: no positive millis gives null.
     */
    public Calendar getMarkedAsDoneDate() {
        Calendar markedAsDoneDate = null;
        long markedAsDoneMillis = getMarkedAsDoneMillis();
        
        if (markedAsDoneMillis > 0) {
            markedAsDoneDate = Calendar.getInstance();        
            markedAsDoneDate.setTimeInMillis(markedAsDoneMillis);
        }
        
        return markedAsDoneDate;
    }
    
    
    public long getMarkedAsDoneMillis() {
        return columnToMillis("markedAsDoneDate");
    }


    public String getTitle() {
        return getString(getColumnIndex("title"));
    }
    
    
    public String getTagNames() {
        String tagNames = getString(getColumnIndex("tagNames"));
        
        if (tagNames != null && !tagNames.isEmpty()) {
            // Tag names are joined with newlines; return them sorted and comma separated
            String[] tagNameArray = tagNames.split("\n");
            
            // Sorts in natural String order, which is case-sensitive, so "Zed" comes before
            // "apple". Example: "work\nhome" becomes "home, work".
            Arrays.sort(tagNameArray);
            
            return TextUtils.join(", ", tagNameArray);
        }
        
        return "";
    }
}
