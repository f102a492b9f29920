package tasks;

import android.app.Activity;

import net.dalbetro.android.mynotes.R;

/**
 * Deletes a note for good, with its folder, tag and reminder links.
 */
public class PermanentDeleteNotesTask extends NoteTask {

    public PermanentDeleteNotesTask(Activity activity, long noteId) {
        super(activity, noteId);
    }

    @Override
    protected boolean run() {
        return repository.deleteNotes(new long[] { noteId });
    }

    @Override
    protected int getMessageResId() {
        return R.string.toast_note_deleted;
    }
}
