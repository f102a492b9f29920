package app.reminder;

import android.content.Context;

import app.about.NotificationScheduler;
import app.core.NoteFilter;
import app.notes.Reminder;

import net.dalbetro.android.mynotes.R;

import tasks.NoteTask;

/**
 * Marks the note's reminder as done (done true) or restarts it (done false). Used from the note
 * viewer and from the notification's "done" action.
 */
public class ReminderDoneHandler extends NoteTask {
    private final boolean done;
    private boolean successful = false;

    public ReminderDoneHandler(Context context, long noteId, boolean done) {
        super(context, noteId);
        this.done = done;
    }

    /**
     * Runs the change, showing the toast only when asked to; isSuccessful() tells the result.
     */
    public void process(boolean showToast) {
        setShowToast(showToast);
        execute();
    }

    public boolean isSuccessful() {
        return successful;
    }

    @Override
    public boolean execute() {
        successful = super.execute();
        return successful;
    }

    @Override
    protected boolean run() {
        // getNoteById returns the note's reminder.
        Reminder reminder = repository.getNoteById(noteId);
        if (reminder == null) {
            return false;
        }
        reminder.setFired(done);
        // containsNote(Reminder) is the repository call that updates a stored reminder.
        boolean updated = repository.containsNote(reminder);
        if (updated && done) {
            NotificationScheduler.cancelNotification(reminder);
        }
        return updated;
    }

    @Override
    protected NoteFilter getChangedField() {
        return NoteFilter.Reminder;
    }

    @Override
    protected int getMessageResId() {
        return done ? R.string.toast_reminder_done : R.string.toast_reminder_restarted;
    }
}
