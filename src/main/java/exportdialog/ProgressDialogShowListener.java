/*
 * When the progress dialog appears, reapplies the stored enabled state of its Cancel button and
 * installs CancelButtonClickListener on it.
 */
package exportdialog;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;

//adding extra click handler in order to prevent dialog from dismissing when clicking on cancel button

class ProgressDialogShowListener implements DialogInterface.OnShowListener {
    final ExportProgressDialog owner;
    final ProgressDialog dialog;

    ProgressDialogShowListener(ExportProgressDialog owner, ProgressDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Skipped when the owner is no longer added. The owner's stored flag, not the button's
        // current state, decides whether it is enabled, so a state restored after recreation wins.
        if (owner.isAdded()) {
            View cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            owner.setCancelButtonEnabled(dialog, owner.cancelButtonEnabled);
            cancelButton.setOnClickListener(new CancelButtonClickListener(this));
        }
    }
}
