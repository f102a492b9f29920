/*
 * Deletes one tag through the repository of the activity's launch type, as LoadingWork whose run()
 * result reports success. Only when the repository reports the deletion are the tag-list and
 * note-list change broadcasts sent, tags first, then notes.
 */
package task;

import android.app.Activity;
import android.content.Context;

import app.about.BroadcastSender;
import app.core.AppManager;
import app.core.LaunchType;
import app.notes.Tag;
import app.ui.LoadingWork;

import notes.db.NotesRepository;

/**
 * Deletes a tag (its notes lose it) while LoadingDialogFragment shows progress, then tells tag
 * and note lists to reload.
 */
public class DeleteTagTask extends LoadingWork {
    private final Context context;
    private final NotesRepository repository;
    private final Tag tag;

    public DeleteTagTask(Activity activity, Tag tag) {
        // The application context outlives the activity, so the broadcasts can still be sent if
        // the activity closes before run() ends.
        this.context = activity.getApplicationContext();
        this.repository = AppManager.getInstance().getSettingsFor(LaunchType.getLaunchType(activity));
        this.tag = tag;
    }

    @Override
    public boolean run() {
        boolean deleted = repository.deleteTag(tag);
        if (deleted) {
            BroadcastSender.sendTagsChanged(context);
            BroadcastSender.sendNotesChanged(context);
        }
        return deleted;
    }
}
