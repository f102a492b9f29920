package notes.db;

/**
 Options for calculating the number of notes.
 */
public enum NoteCountMode
{
    /**
     * Passed to getNoteCountsByMode to choose whether the number of notes is calculated.
     */
    None,
    WithNoteCount
}
