/*
 * Runs when the create-lock dialog appears: it draws the current page, then gives both buttons new
 * click listeners that share this object to reach the fragment and the dialog. Because these
 * listeners replace the default AlertDialog click handling, a button press no longer dismisses the
 * dialog, which is what makes page navigation possible.
 */
package app.lock.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

class PageShowListener implements DialogInterface.OnShowListener {

    final CreateLockDialog dialogFragment;

    final AlertDialog dialog;

    PageShowListener(CreateLockDialog dialogFragment, AlertDialog dialog) {
        this.dialogFragment = dialogFragment;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Setup is skipped if the fragment is no longer added.
        if (!dialogFragment.isAdded())
            return;

        // Also restores the right page after recreation, with false keeping the initial focus.
        dialogFragment.updatePage(dialog, false);
        View cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        View nextButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        cancelButton.setOnClickListener(new CancelClickListener(this));
        nextButton.setOnClickListener(new NextClickListener(this));
    }
}
