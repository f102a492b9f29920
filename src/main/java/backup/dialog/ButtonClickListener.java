/*
 * Handles the cancel button of BackupVerifyDialog: it disables the button so it can't be pressed
 * twice, then asks the shared repository to cancel.
 */
package backup.dialog;

import app.core.AppManager;

import android.view.View;

class ButtonClickListener implements View.OnClickListener {

    final ShowListener showListener;

    ButtonClickListener(ShowListener showListener) {
        this.showListener = showListener;
    }

    public void onClick(View v) {
        showListener.verifyDialog.setCancelButtonEnabled(showListener.progressDialog, false);
        AppManager.getInstance().getNoteRepository().cancel();
    }
}
