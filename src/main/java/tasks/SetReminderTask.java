package tasks;

import android.app.Activity;

import app.core.NoteFilter;
import app.notes.Note;
import app.notes.Reminder;

import java.util.Calendar;

import net.dalbetro.android.mynotes.R;

/**
 * Sets the note's reminder to the given date and time, as a pending (not done) reminder. An
 * existing reminder keeps its id and alarm codes; the repository replaces the stored one and the
 * app's change listener schedules the alarm.
 */
public class SetReminderTask extends NoteTask {
    private final Calendar reminderDate;

    public SetReminderTask(Activity activity, long noteId, Calendar reminderDate) {
        super(activity, noteId);
        this.reminderDate = reminderDate;
    }

    @Override
    protected boolean run() {
        Note note = repository.getNoteDetail(noteId);
        if (note == null) {
            return false;
        }
        Reminder reminder = note.getReminder() != null ? note.getReminder().copy() : new Reminder();
        // repeatInterval holds the id of the note the reminder belongs to.
        reminder.setRepeatInterval(noteId);
        reminder.setDate(reminderDate.getTimeInMillis());
        reminder.setFired(false);
        // insertNote(Reminder) replaces the note's reminders with this one.
        return repository.insertNote(reminder) != -1;
    }

    @Override
    protected NoteFilter getChangedField() {
        return NoteFilter.Reminder;
    }

    @Override
    protected int getMessageResId() {
        return R.string.toast_reminder_set;
    }
}
