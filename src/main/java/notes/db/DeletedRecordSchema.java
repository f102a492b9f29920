package notes.db;

/**
 * Base of the schema classes of the deleted-record tables (deletedNote, deletedFolder,
 * deletedTag), which have their own columns instead of ColumnSchema's.
 */
public abstract class DeletedRecordSchema
{
}
