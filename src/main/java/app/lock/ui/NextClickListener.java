/*
 * Handles the positive button of CreateLockDialog and checks the current page before moving on.
 * Page 1 checks the passwords; page 2 checks the email, then either goes to the fingerprint page
 * or submits; page 3 always submits.
 */
package app.lock.ui;

import android.view.View;

import app.util.ViewHelper;

class NextClickListener implements View.OnClickListener {

    final PageShowListener pageShowListener;

    NextClickListener(PageShowListener pageShowListener) {
        this.pageShowListener = pageShowListener;
    }

    @Override
    public void onClick(final View view) {
        // A failed check leaves pageNo unchanged and keeps the dialog open, with the error shown
        // on the field.
        switch (pageShowListener.dialogFragment.pageNo) {
            case 1:
                if (pageShowListener.dialogFragment.validatePasswords()) {
                    pageShowListener.dialogFragment.goToNextPage(pageShowListener.dialog);
                }
                break;
            case 2:
                if (pageShowListener.dialogFragment.validateEmail()) {
                    if (pageShowListener.dialogFragment.fingerprintPageVisible) {
                        // The keyboard is hidden before moving to page 3; on the submit path the
                        // dialog closes instead.
                        ViewHelper.hideKeyboardFromView(
                                pageShowListener.dialogFragment.getActivity(),
                                pageShowListener.dialogFragment.emailField());
                        pageShowListener.dialogFragment.goToNextPage(pageShowListener.dialog);
                    } else {
                        pageShowListener.dialogFragment.submitLockSetup();
                    }
                }
                break;
            case 3:
                pageShowListener.dialogFragment.submitLockSetup();
                break;
        }
    }
}
