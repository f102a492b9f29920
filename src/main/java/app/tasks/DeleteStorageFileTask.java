package app.tasks;

import app.ui.LoadingWork;
import app.util.StorageUtils2;
import app.util.ToastUtils;

import android.app.Activity;
import android.net.Uri;

import net.dalbetro.android.mynotes.R;

/**
 * Deletes a document picked through the system file picker (a backup or an exported file on the
 * selected storage).
 */
public class DeleteStorageFileTask extends LoadingWork {

    private final Activity activity;
    private final Uri uri;

    public DeleteStorageFileTask(Activity activity, Uri uri) {
        this.activity = activity;
        this.uri = uri;
    }

    /**
     * A null Uri deletes nothing. The toast is posted to the UI thread, since LoadingDialogFragment
     * runs this in the background.
     */
    @Override
    public boolean run() {
        final boolean deleted = uri != null && StorageUtils2.deleteDocument(activity, uri);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showShortToast(activity, deleted ? R.string.toast_file_deleted : R.string.toast_file_not_deleted);
            }
        });
        return deleted;
    }
}
