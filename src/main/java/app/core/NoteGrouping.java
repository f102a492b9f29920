/*
 * Grouping keys: date, folder, tag, title, or folder and title combined.
 */
package app.core;

public enum NoteGrouping {
    Date,
    Folder,
    Tag,
    Title,
    FolderAndTitle
}
