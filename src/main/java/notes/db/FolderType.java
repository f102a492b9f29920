package notes.db;

/**
 The folder type.
 */
public enum FolderType
{
    /** The folder contains notes. */
    Notes,

    /** The folder contains starred notes. */
    Starred,

    /** The folder contains deleted notes. */
    Trash
}
