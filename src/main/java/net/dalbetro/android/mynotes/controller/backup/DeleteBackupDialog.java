/*
 * Asks the user to confirm deleting a legacy-storage backup, identified by file name. On
 * confirmation it passes that name to the hosting activity, if the activity implements
 * DeleteBackupListener.
 */
package net.dalbetro.android.mynotes.controller.backup;

import android.app.Activity;

import net.dalbetro.android.mynotes.R;

public class DeleteBackupDialog extends BaseBackupDialogFragment {

    public interface DeleteBackupListener {
        void onDeleteRequested(String fileName);
    }

    /**
     * Stays null when the hosting activity does not implement the interface; onConfirm then does
     * nothing.
     */
    private DeleteBackupListener listener;

    @Override
    int getLayoutId() {
        return R.layout.dialog_delete_backup;
    }

    @Override
    int getPositiveButtonText() {
        return R.string.action_delete;
    }

    @Override
    int getTitleResId() {
        return R.string.delete_backup;
    }

    public static DeleteBackupDialog newInstance(String fileName) {
        DeleteBackupDialog dialog = new DeleteBackupDialog();
        // Legacy arguments carry no URI, so this dialog is never dismissed by the base class's
        // onStart check.
        putLegacyStorageArguments(dialog, fileName);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof DeleteBackupListener) {
            listener = (DeleteBackupListener) activity;
        }
    }

    @Override
    void onConfirm() {
        if (listener != null) {
            // The name comes back from the arguments set by newInstance, so it survives
            // re-creation of the fragment.
            String fileName = getLegacyStorageFileName();
            if (fileName != null) {
                listener.onDeleteRequested(fileName);
            }
        }
    }
}
