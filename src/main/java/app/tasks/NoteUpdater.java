package app.tasks;

import app.about.BroadcastSender;
import app.core.AppManager;
import app.core.LaunchType;
import app.notes.Note;
import app.ui.BaseToolbarActivity;
import app.util.ToastUtils;

import net.dalbetro.android.mynotes.R;

/**
 * Writes an edited note (text, dates, folder, starred flag, reminder) over the stored one.
 */
public class NoteUpdater {
    private final BaseToolbarActivity activity;
    private final Note note;
    private boolean showToast = false;

    public NoteUpdater(BaseToolbarActivity activity, Note note) {
        this.activity = activity;
        this.note = note;
    }

    public void setShowToast(boolean showToast) {
        this.showToast = showToast;
    }

    /**
     * True when the stored note was updated.
     */
    public boolean save() {
        if (note.getReminder() != null) {
            // repeatInterval holds the id of the note the reminder belongs to.
            note.getReminder().setRepeatInterval(note.getId());
        }
        boolean saved = AppManager.getInstance().getSettingsFor(LaunchType.getLaunchType(activity)).updateNote(note);
        if (saved) {
            BroadcastSender.sendNoteChanged(activity, note.getId());
            BroadcastSender.sendNotesChanged(activity);
            BroadcastSender.sendWidgetUpdateForNote(activity, note.getId());
            if (showToast) {
                ToastUtils.showShortToast(activity, R.string.toast_note_saved);
            }
        }
        return saved;
    }
}
