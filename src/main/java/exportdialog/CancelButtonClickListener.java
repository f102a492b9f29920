/*
 * Handles the progress dialog's Cancel click: disables the button through the owning fragment, so
 * the state is recorded, then asks the data store to cancel the export.
 */
package exportdialog;

import android.view.View;

import app.core.AppManager;

class CancelButtonClickListener implements View.OnClickListener {
    final ProgressDialogShowListener showListener;

    CancelButtonClickListener(ProgressDialogShowListener showListener) {
        this.showListener = showListener;
    }

    @Override
    public void onClick(View view) {
        showListener.owner.setCancelButtonEnabled(showListener.dialog, false);
        AppManager.getInstance().getDataStore().cancel();
    }
}
