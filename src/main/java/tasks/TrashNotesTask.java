package tasks;

import android.app.Activity;

import app.notes.Note;

import net.dalbetro.android.mynotes.R;

/**
 * Moves a note to the Trash (trash true) or restores it from there (trash false).
 */
public class TrashNotesTask extends NoteTask {
    private final boolean trash;

    public TrashNotesTask(Activity activity, long noteId, boolean trash) {
        super(activity, noteId);
        this.trash = trash;
    }

    @Override
    protected boolean run() {
        Note note = repository.getNoteDetail(noteId);
        if (note == null) {
            return false;
        }
        note.setTrashed(trash);
        return repository.updateNote(note);
    }

    @Override
    protected int getMessageResId() {
        return trash ? R.string.toast_note_trashed : R.string.toast_note_restored;
    }
}
