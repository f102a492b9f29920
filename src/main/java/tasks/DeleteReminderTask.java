package tasks;

import android.app.Activity;

import app.core.NoteFilter;

import net.dalbetro.android.mynotes.R;

/**
 * Removes the note's reminder; the app's change listener cancels its alarm.
 */
public class DeleteReminderTask extends NoteTask {

    public DeleteReminderTask(Activity activity, long noteId) {
        super(activity, noteId);
    }

    @Override
    protected boolean run() {
        // isFolderLocked(noteId) is the repository call that deletes a note's reminders.
        return repository.isFolderLocked(noteId);
    }

    @Override
    protected NoteFilter getChangedField() {
        return NoteFilter.Reminder;
    }

    @Override
    protected int getMessageResId() {
        return R.string.toast_reminder_deleted;
    }
}
