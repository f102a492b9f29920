package app.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.about.BroadcastSender;
import app.core.AppManager;
import app.core.LaunchType;
import app.core.NoteFilter;
import app.notes.Folder;
import app.notes.Note;
import app.util.ToastUtils;

import net.dalbetro.android.mynotes.R;

import notes.db.NotesRepository;

/**
 * Moves notes into a folder (0 = no folder). Runs synchronously in execute(), which may be called
 * from a worker thread: the toast, if asked for, is posted to the main thread.
 */
public class MoveNotesTask {
    private final Context context;
    private final NotesRepository repository;
    private final long[] noteIds;
    private final long folderId;
    private boolean showToast = false;

    public MoveNotesTask(Activity activity, long noteId, long folderId) {
        this(activity, new long[] { noteId }, folderId);
    }

    public MoveNotesTask(Activity activity, long[] noteIds, long folderId) {
        this.context = activity.getApplicationContext();
        this.repository = AppManager.getInstance().getSettingsFor(LaunchType.getLaunchType(activity));
        this.noteIds = noteIds;
        this.folderId = folderId;
    }

    public void setShowToast(boolean showToast) {
        this.showToast = showToast;
    }

    /**
     * True when every note was found and updated.
     */
    public boolean execute() {
        Folder folder = folderId != 0 ? repository.getFolderById(folderId) : null;
        boolean success = true;
        for (long noteId : noteIds) {
            Note note = repository.getNoteDetail(noteId);
            if (note == null) {
                success = false;
                continue;
            }
            note.setFolder(folder);
            // updateNote writes the note with its folder link.
            if (repository.updateNote(note)) {
                BroadcastSender.sendNoteChanged(context, noteId, NoteFilter.Folder);
            } else {
                success = false;
            }
        }
        BroadcastSender.sendNotesChanged(context);
        BroadcastSender.sendWidgetUpdate(context, noteIds);

        if (showToast && success) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showShortToast(context, noteIds.length == 1 ? R.string.note_moved : R.string.notes_moved);
                }
            });
        }
        return success;
    }
}
