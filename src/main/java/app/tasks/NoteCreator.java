package app.tasks;

import app.about.BroadcastSender;
import app.core.AppManager;
import app.core.LaunchType;
import app.notes.Folder;
import app.notes.Note;
import app.notes.Reminder;
import app.ui.BaseToolbarActivity;
import app.util.ToastUtils;

import java.util.Calendar;

import net.dalbetro.android.mynotes.R;

import notes.db.NotesRepository;

/**
 * Stores a new note built from the editor's fields. getNote() returns the stored note after a
 * successful save(), so later saves update it.
 */
public class NoteCreator {
    private final BaseToolbarActivity activity;
    private final Note note;
    private boolean showToast = false;
    private boolean saved = false;

    /**
     * @param starred the note's starred flag (the editor's lock toggle)
     * @param reminder the note's reminder, or null
     */
    public NoteCreator(BaseToolbarActivity activity, Calendar created, Folder folder, String title, String content,
                       boolean starred, Reminder reminder) {
        this.activity = activity;

        note = new Note();
        long now = System.currentTimeMillis();
        note.setDate(now);
        note.setDateCreated(created.getTimeInMillis());
        note.setDateUpdated(now);
        note.setTitle(title);
        note.setContent(content);
        note.setFolder(folder);
        note.setStarred(starred);
        note.setTrashed(false);
        if (reminder != null) {
            // repeatInterval holds the id of the note the reminder belongs to.
            reminder.setRepeatInterval(note.getId());
        }
        note.setReminder(reminder);
    }

    public void setShowToast(boolean showToast) {
        this.showToast = showToast;
    }

    /**
     * True when the note was stored.
     */
    public boolean save() {
        NotesRepository repository = AppManager.getInstance().getSettingsFor(LaunchType.getLaunchType(activity));
        saved = repository.insertNoteRow(note) != -1;
        if (saved) {
            BroadcastSender.sendNotesChanged(activity);
            if (showToast) {
                ToastUtils.showShortToast(activity, R.string.toast_note_saved);
            }
        }
        return saved;
    }

    /**
     * The stored note, or null before a successful save.
     */
    public Note getNote() {
        return saved ? note : null;
    }
}
