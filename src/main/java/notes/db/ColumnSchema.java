/*
 * Appends two shared column definitions to a CREATE TABLE builder: an integer primary key and a
 * deletion-time integer defaulting to zero.
 */
package notes.db;

public abstract class ColumnSchema
{
    protected static void appendBaseColumns(StringBuilder builder)
    {
        builder.append("_id INTEGER PRIMARY KEY, ") ;
        builder.append("_time_IsDeleted INTEGER DEFAULT 0, ") ;
    }
}
