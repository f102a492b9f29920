/*
 * Handles the negative button of the create-lock dialog: on page 1 it cancels the dialog, and on
 * pages 2 and 3 it steps back one page.
 */
package app.lock.ui;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final PageShowListener pageShowListener;

    CancelClickListener(PageShowListener pageShowListener) {
        this.pageShowListener = pageShowListener;
    }

    @Override
    public void onClick(final View view) {
        // Reads the page counter of the fragment that PageShowListener shares; any other page
        // value does nothing.
        switch (pageShowListener.dialogFragment.pageNo) {
            case 1:
                pageShowListener.dialogFragment.cancelDialog();
                break;
            case 2:
            case 3:
                pageShowListener.dialogFragment.goToPreviousPage(pageShowListener.dialog);
                break;
        }
    }
}
