package folderdialog;

import android.app.Activity;
import android.content.Context;

import app.about.BroadcastSender;
import app.core.AppManager;
import app.core.LaunchType;
import app.notes.Folder;
import app.ui.LoadingWork;

import notes.db.NotesRepository;

/**
 * Not a dialog: the work of deleting a folder (its notes stay, without a folder), run while
 * LoadingDialogFragment shows progress. Folder and note lists are then told to reload.
 */
public class DeleteFolderDialogFragment extends LoadingWork {
    private final Context context;
    private final NotesRepository repository;
    private final Folder folder;

    public DeleteFolderDialogFragment(Activity activity, Folder folder) {
        this.context = activity.getApplicationContext();
        this.repository = AppManager.getInstance().getSettingsFor(LaunchType.getLaunchType(activity));
        this.folder = folder;
    }

    @Override
    public boolean run() {
        boolean deleted = repository.deleteFolder(folder);
        if (deleted) {
            BroadcastSender.sendFoldersChanged(context);
            BroadcastSender.sendNotesChanged(context);
        }
        return deleted;
    }
}
