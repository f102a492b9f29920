/*
 * Sort keys: by name or by note count.
 */
package app.core;

public enum NoteSortType {
    Name,
    NoteCount
}
