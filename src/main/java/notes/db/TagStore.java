/*
 * Reads and writes rows of the tag table, building Tag objects from cursors and binding them back
 * for inserts and updates. The shared soft-delete fields go through SoftDeleteTable's readCursor,
 * bindValues and toContentValues. This class handles the name, the position and their change
 * times. Deleting uses deleteByIds, and the removal of a row fires the tagDelete trigger, which
 * records the id in deletedTag.
 */
package notes.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import app.notes.Tag;

import java.util.ArrayList;
import java.util.List;

public class TagStore extends SoftDeleteTable {

    /**
     * The columns requested by every query here; readTag looks values up by column name, so each
     * name only has to be present.
     */
    private static final String[] columns = new String[]{
            "_id",
            "_time_IsDeleted",
            "name",
            "position",
            "_time_name",
            "_time_position"
    };
    private final SQLiteStatement insertStatement;

    public TagStore(SQLiteOpenHelper databaseHelper) {
        super(databaseHelper);
        // Compiled once and reused for every insert.
        insertStatement = database.compileStatement("INSERT INTO tag(_id, _time_IsDeleted, name, position, _time_name, _time_position) values (?, ?, ?, ?, ?, ?)");
    }

    private Tag readTag(Cursor cursor) {
        Tag tag = null;
        if (cursor != null) {
            tag = new Tag();
            // The setters run between these two calls, and enableTimestamps comes last, after
            // every field is loaded.
            tag.disableTimestamps();
            readCursor(cursor, tag);
            tag.setName(getString(cursor, "name"));
            tag.setPosition(getInt(cursor, "position"));
            tag.setNameModified(getLong(cursor, "_time_name"));
            tag.setPositionModified(getLong(cursor, "_time_position"));
            tag.enableTimestamps();
        }
        return tag;
    }

    private List readTags(Cursor cursor) {
        List tags = new ArrayList();
        if (cursor.moveToFirst()) {
            do {
                Tag tag = readTag(cursor);
                if (tag != null) {
                    tags.add(tag);
                }
            } while (cursor.moveToNext());
        }
        // Closes the cursor it was given, so callers must not use that cursor afterwards.
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return tags;
    }

    public List getTagsByIds(long[] ids) {
        // Results come back in the database's row order, not in the order of ids.
        return readTags(database.query(
                getTableName(),
                columns,
                idInClause(ids),
                idsArgs(ids),
                null, null, null, null));
    }

    public List getAllTags() {
        // Sorted by name in ascending order.
        return readTags(this.database.query(
                getTableName(),
                columns,
                null, null, null, null,
                "name ASC",
                null));
    }

    public long insertTag(Tag tag) {
        logCall("save", "" + tag.getId());
        SQLiteStatement statement = insertStatement;
        // Positions 3 to 6 are bound here; the first two, _id and _time_IsDeleted in the SQL, are
        // left to bindValues.
        bindValues(statement, tag);
        statement.bindString(3, tag.getName());
        statement.bindLong(4, tag.getPosition());
        statement.bindLong(5, tag.getNameModified());
        statement.bindLong(6, tag.getPositionModified());
        // Returns the new row id; SQLiteStatement.executeInsert returns -1 on failure.
        return statement.executeInsert();
    }

    public boolean updateTag(Tag entity) {
        logCall("update", "" + entity.getId());
        ContentValues values = toContentValues(entity);
        values.put("name", entity.getName());
        values.put("position", entity.getPosition());
        values.put("_time_name", entity.getNameModified());
        values.put("_time_position", entity.getPositionModified());
        // True only if a row with this id was changed, so a missing id returns false.
        return database.update(getTableName(), values,
                idEqualsClause(),
                idArgs(entity.getId())) > 0;
    }

    @Override
    protected String getTableName() {
        return "tag";
    }

    public boolean deleteTag(Tag tag) {
        logCall("delete", "" + tag.getId());
        // An id of zero or below never reaches the database, and the call returns false.
        if (tag.getId() > 0L) {
            return deleteByIds(new long[]{tag.getId()});
        }
        return false;
    }

    public Tag getTagById(long id) {
        Tag result = null;
        Cursor cursor = this.database.query(
                getTableName(),
                columns,
                idEqualsClause(),
                idArgs(id),
                null, null,
                null,
                "1");
        // Stays null when no row has this id.
        if (cursor.moveToFirst()) {
            result = readTag(cursor);
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return result;
    }
}
