/*
 * Filter kinds for notes: starred, reminder, folder, or tags.
 */
package app.core;

public enum NoteFilter {
    IsStarred,
    Reminder,
    Folder,
    Tags
}
