package tasks;

import android.app.Activity;
import android.content.Context;

import app.about.BroadcastSender;
import app.core.AppManager;
import app.core.LaunchType;
import app.core.NoteFilter;
import app.util.ToastUtils;

import notes.db.NotesRepository;

/**
 * One change to one note, run at once on the calling thread by execute(). On success the note
 * list, the open note pages and the widgets are told about the change, and a toast reports it
 * when setShowToast(true) was called.
 */
public abstract class NoteTask {
    protected final Context context;
    protected final NotesRepository repository;
    protected final long noteId;
    private boolean showToast = false;

    /**
     * The repository is the one of the activity's launch type, so a backup preview works on the
     * backup database.
     */
    protected NoteTask(Activity activity, long noteId) {
        this.context = activity;
        this.repository = AppManager.getInstance().getSettingsFor(LaunchType.getLaunchType(activity));
        this.noteId = noteId;
    }

    /**
     * For callers without an activity (receivers): the app's own notes database.
     */
    protected NoteTask(Context context, long noteId) {
        this.context = context;
        this.repository = AppManager.getInstance().getSettings();
        this.noteId = noteId;
    }

    public void setShowToast(boolean showToast) {
        this.showToast = showToast;
    }

    protected boolean isShowToast() {
        return showToast;
    }

    /**
     * True when the change was stored.
     */
    public boolean execute() {
        boolean success = run();
        if (success) {
            BroadcastSender.sendNoteChanged(context, noteId, getChangedField());
            BroadcastSender.sendNotesChanged(context);
            BroadcastSender.sendWidgetUpdateForNote(context, noteId);

            if (showToast && getMessageResId() != 0) {
                ToastUtils.showShortToast(context, getMessageResId());
            }
        }
        return success;
    }

    /**
     * Stores the change; true on success.
     */
    protected abstract boolean run();

    /**
     * The field the change touched; null when the whole note changed.
     */
    protected NoteFilter getChangedField() {
        return null;
    }

    /**
     * The toast text reporting success; 0 for none.
     */
    protected abstract int getMessageResId();
}
