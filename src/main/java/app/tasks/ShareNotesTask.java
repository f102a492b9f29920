package app.tasks;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import app.core.AppManager;
import app.core.LaunchType;
import app.notes.Note;

import net.dalbetro.android.mynotes.R;

import java.util.List;

/**
 * Shares notes as plain text through the system chooser, started for result with the caller's
 * request code. Each note is its title (when set) and its text; notes are separated by a blank
 * line. A single note's title is also the subject.
 */
public class ShareNotesTask {
    private final Activity activity;
    private final long[] noteIds;
    private final int requestCode;

    public ShareNotesTask(Activity activity, long noteId, int requestCode) {
        this(activity, new long[] { noteId }, requestCode);
    }

    public ShareNotesTask(Activity activity, long[] noteIds, int requestCode) {
        this.activity = activity;
        this.noteIds = noteIds;
        this.requestCode = requestCode;
    }

    /**
     * False when none of the notes could be loaded; nothing is shared then.
     */
    public boolean execute() {
        List notes = AppManager.getInstance().getSettingsFor(LaunchType.getLaunchType(activity))
                .loadNotesByIds(noteIds, true);
        if (notes == null || notes.isEmpty()) {
            return false;
        }

        StringBuilder text = new StringBuilder();
        for (Object item : notes) {
            Note note = (Note) item;
            if (text.length() > 0) {
                text.append("\n\n");
            }
            if (!TextUtils.isEmpty(note.getTitle())) {
                text.append(note.getTitle()).append("\n");
            }
            text.append(note.getContent());
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        if (notes.size() == 1 && !TextUtils.isEmpty(((Note) notes.get(0)).getTitle())) {
            intent.putExtra(Intent.EXTRA_SUBJECT, ((Note) notes.get(0)).getTitle());
        }
        activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.share_notes)), requestCode);
        return true;
    }
}
