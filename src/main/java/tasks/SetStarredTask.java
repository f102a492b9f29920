/*
 * Sets a note's starred flag by reading the note, changing the flag and writing the whole note
 * back. NoteTask.execute() then broadcasts the change under IsStarred and picks the toast text
 * from the same flag.
 */
package tasks;

import android.app.Activity;

import app.core.NoteFilter;
import app.notes.Note;

import net.dalbetro.android.mynotes.R;

/**
 * Stars or unstars a note.
 */
public class SetStarredTask extends NoteTask {
    private final boolean starred;

    public SetStarredTask(Activity activity, long noteId, boolean starred) {
        super(activity, noteId);
        this.starred = starred;
    }

    @Override
    protected boolean run() {
        Note note = repository.getNoteDetail(noteId);
        // A note that no longer exists fails the task, so execute() sends no broadcast and shows
        // no toast.
        if (note == null) {
            return false;
        }
        note.setStarred(starred);
        return repository.updateNote(note);
    }

    @Override
    protected NoteFilter getChangedField() {
        return NoteFilter.IsStarred;
    }

    @Override
    protected int getMessageResId() {
        return starred ? R.string.toast_note_starred : R.string.toast_note_unstarred;
    }
}
