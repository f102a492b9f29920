/*
 * Sets up BackupVerifyDialog's cancel button each time the progress dialog is shown. It reapplies
 * the saved enabled state and installs ButtonClickListener directly on the button, replacing the
 * dialog's default dismiss-on-click, so pressing cancel leaves the dialog open.
 */
package backup.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Button;

class ShowListener implements DialogInterface.OnShowListener {

    final BackupVerifyDialog verifyDialog;
    final ProgressDialog progressDialog;

    ShowListener(BackupVerifyDialog verifyDialog, ProgressDialog progressDialog) {
        this.verifyDialog = verifyDialog;
        this.progressDialog = progressDialog;
    }

    public void onShow(DialogInterface dialog) {
        // Skipped when the fragment is no longer added to an activity.
        if (verifyDialog.isAdded()) {
            Button cancelButton = progressDialog
                    .getButton(AlertDialog.BUTTON_NEGATIVE);
            verifyDialog.setCancelButtonEnabled(progressDialog, verifyDialog.cancelButtonEnabled);
            cancelButton.setOnClickListener(new ButtonClickListener(this));
        }
    }
}
