/*
 * Asks the user to confirm previewing a backup from selected storage. On confirmation it hands the
 * file's URI to the hosting activity, if the activity implements RestoreBackupListener.
 */
package net.dalbetro.android.mynotes.controller.backup;

import android.app.Activity;
import android.net.Uri;

import net.dalbetro.android.mynotes.R;

public class PreviewConfirmDialog extends BaseBackupDialogFragment {

    public interface RestoreBackupListener {
        void onRestoreRequested(Uri fileUri);
    }

    /**
     * Stays null when the activity does not implement the interface, and onConfirm then does
     * nothing.
     */
    private RestoreBackupListener listener;

    @Override
    int getLayoutId() {
        return R.layout.dialog_preview_backup;
    }

    @Override
    int getPositiveButtonText() {
        return R.string.preview;
    }

    @Override
    int getTitleResId() {
        return R.string.restore_backup;
    }

    public static PreviewConfirmDialog newInstance(Uri fileUri, String fileName) {
        PreviewConfirmDialog dialog = new PreviewConfirmDialog();
        // Builds selected-storage arguments, which also set the base class's static skipDismiss,
        // so onStart does not drop this dialog in the same process.
        putSelectedStorageArguments(dialog, fileUri, fileName);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof RestoreBackupListener) {
            listener = (RestoreBackupListener) activity;
        }
    }

    @Override
    void onConfirm() {
        // Acts only for selected-storage arguments with a stored URI; in any other case nothing is
        // sent.
        if (listener != null && isCreatedForSelectedStorage()) {
            Uri fileUri = getSelectedStorageFileUri();

            if (fileUri != null) {
                listener.onRestoreRequested(fileUri);
            }
        }
    }
}
