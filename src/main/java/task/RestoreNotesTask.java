package task;

import app.core.AppManager;
import app.ui.LoadingWork;
import app.util.ToastUtils;

import android.app.Activity;

import net.dalbetro.android.mynotes.R;

/**
 * Copies the given notes from the opened backup preview into the main database, either as new
 * copies or as the notes themselves.
 */
public class RestoreNotesTask extends LoadingWork {

    private final Activity activity;
    private final long[] noteIds;
    private final boolean asCopies;

    public RestoreNotesTask(Activity activity, long[] noteIds, boolean asCopies) {
        this.activity = activity;
        this.noteIds = noteIds;
        this.asCopies = asCopies;
    }

    /**
     * True when at least one note was written. The toast is posted to the UI thread, since
     * LoadingDialogFragment runs this in the background.
     */
    @Override
    public boolean run() {
        final boolean restored = AppManager.getInstance().getNoteRepository().copyNotes(noteIds, asCopies);
        if (restored) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showShortToast(activity, R.string.import_completed);
                }
            });
        }
        return restored;
    }
}
