/*
 * Runs a PIN setup wizard of up to three pages inside one AlertDialog. The pages are PIN entry
 * with confirmation and hint, an email address, and a biometric or fingerprint opt-in that appears
 * only when the device can use it. All pages share one inflated layout, and updatePage shows one
 * section and relabels the title and buttons according to pageNo. The buttons are rebound in
 * onShow so a failed check keeps the dialog open. On the last page submitPin stores the lock
 * settings, broadcasts the change and tells the PinCallback resolved in onAttach, while pageNo,
 * the fingerprint flag and the focused view id survive recreation through saved state.
 */
package app.lock.ui;

import app.about.BroadcastSender;
import app.core.LockType;
import app.biometric.BiometricHelper;
import app.biometric.BiometricSupport;
import app.ui.BaseDialogFragment;
import app.util.EmailValidator;
import app.util.TransparentSpanUtils;
import app.util.ViewHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import net.dalbetro.android.mynotes.R;

@SuppressWarnings("ConstantConditions")
public class AppLockSetupDialog extends BaseDialogFragment {
    private static final String EXTRA_EMAIL_ADDRESS = "emailAddress";
    private static final String SAVED_FINGERPRINT = "fingerprintPageVisible";
    private static final String SAVED_PAGE_NO = "pageNo";
    private static final String SAVED_FIRST_PAGE_FOCUSED_VIEW_ID = "firstPageFocusedViewId";
    /**
     * Pages are numbered from 1 in steps of one, so nextPage and previousPage move between them
     * with ++ and --, and pageNo starts on PAGE_PIN.
     */
    private static final int PAGE_PIN = 1;
    private static final int PAGE_EMAIL = 2;
    private static final int PAGE_FINGERPRINT = 3;
    /**
     * Decided once in onCreate and afterwards restored from saved state, so the page count stays
     * fixed across recreation.
     */
    boolean fingerprintPageVisible;
    int pageNo = 1;
    /**
     * -1 means no view id was recorded. It is set when leaving the PIN page so focus can go back
     * to the same field.
     */
    private int firstPageFocusedViewId = -1;
    /**
     * Resolved in onAttach and may stay null. In that case settings are still saved, but no one is
     * notified.
     */
    private PinCallback listener;

    public interface PinCallback {
        void onPinSet(String pin, String hint, String email, boolean fingerprintEnabled);
        void onDialogDismissed();
    }

    /**
     * Fields are read while the dialog is still showing. Settings are stored before the listener
     * hears of them, and dismissal comes last.
     */
    final void submitPin() {
        final String pin = readText(R.id.enterPin);
        final String hint  = readText(R.id.pinHint);
        final String email = getEmailText();
        final boolean fingerprintEnabled = isFingerprintChecked();

        savePinSettings(pin, hint, email, fingerprintEnabled);
        if (listener != null) {
            listener.onPinSet(pin, hint, email, fingerprintEnabled);
        }
        dismissAllowingStateLoss();
    }

    final void close() {
        dismissAllowingStateLoss();
    }

    final boolean validateEmail() {
        // Trimmed empty input is accepted, so spaces alone pass. Only non-empty text has to
        // satisfy EmailValidator.
        if (!TextUtils.isEmpty(getEmailText()) && !EmailValidator.isValid(getEmailText())) {
            showError(R.id.email, R.string.invalid_email, false);
            return false;
        }
        return true;
    }

    final boolean validatePin() {
        // Checks stop at the first failure: fewer than 4 characters, then a mismatch with the
        // repeated PIN, then a PIN equal to its hint. For example, 123 fails the first check,
        // clears both PIN boxes and shows the minimum-length message formatted with 4.
        if (readText(R.id.enterPin).length() < 4) {
            showError(R.id.enterPin, R.string.app_lock_pin_min_error, true, 4);
            ((EditText) getDialog().findViewById(R.id.enterPinAgain)).setText("");
            return false;
        }
        if (!readText(R.id.enterPin).equals(readText(R.id.enterPinAgain))) {
            showError(R.id.enterPin, R.string.pins_not_match, true);
            ((EditText) getDialog().findViewById(R.id.enterPinAgain)).setText("");
            return false;
        }
        // A hint that matches the PIN keeps the PIN and moves focus to the hint field.
        if (!TextUtils.isEmpty(readText(R.id.enterPin)) && readText(R.id.enterPin).equals(readText(R.id.pinHint))) {
            showError(R.id.pinHint, R.string.pin_as_hint_error, false);
            return false;
        }
        return true;
    }

    /**
     * Not trimmed, unlike getEmailText, so spaces count toward the PIN length and the match
     * checks.
     */
    private String readText(int editTextId) {
        return ((EditText) getDialog().findViewById(editTextId)).getText().toString();
    }

    private String getEmailText() {
        return getEmailField().getText().toString().trim();
    }

    final EditText getEmailField() {
        return (EditText) getDialog().findViewById(R.id.email);
    }

    /**
     * Searches the given layout rather than getDialog(), for use while onCreateDialog is still
     * building the dialog.
     */
    private EditText findEmailField(View view) {
        return (EditText) view.findViewById(R.id.email);
    }

    private CheckBox getFingerprintCheckBox() {
        return (CheckBox) getDialog().findViewById(R.id.enableFingerprint);
    }

    private boolean isFingerprintChecked() {
        return getFingerprintCheckBox().isChecked();
    }

    /**
     * The address is passed in the arguments bundle and prefills the email field only on first
     * creation.
     */
    public static AppLockSetupDialog newInstance(String emailAddress) {
        AppLockSetupDialog fragment = new AppLockSetupDialog();
        Bundle args = new Bundle();
        args.putString(EXTRA_EMAIL_ADDRESS, emailAddress);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Records which view had focus on the PIN page, or -1 if none, before advancing. No upper
     * bound is checked here: the positive button calls this only from the PIN page, or from the
     * email page when the fingerprint page exists.
     */
    final void nextPage(AlertDialog dialog) {
        if (pageNo == PAGE_PIN) {
            View focusedView = dialog.getCurrentFocus();
            firstPageFocusedViewId = focusedView != null ? focusedView.getId() : -1;
        }
        pageNo++;
        updatePage(dialog, true);
    }

    /**
     * Reached only from the email and fingerprint pages, so pageNo never drops below PAGE_PIN.
     */
    final void previousPage(AlertDialog dialog) {
        pageNo--;
        updatePage(dialog, true);
    }

    /**
     * All writes sit between endTransaction and setConfirmDelete. success turns false only when a
     * write throws, so the finally block passes false and the exception propagates. The broadcast
     * is then skipped as well. The fingerprint flag is written only when its page was offered;
     * otherwise the earlier value is left alone.
     */
    private void savePinSettings(String pin, String hint, String email, boolean fingerprintEnabled) {
        // NotesRepository's endTransaction() begins the transaction and setConfirmDelete(ok) ends it.
        preferences.endTransaction();
        boolean success = true;
        try {
            preferences.setLockType(LockType.Pin);
            preferences.setNoteTemplate(pin);
            preferences.setDefaultTag(hint);
            // Setting a PIN clears any stored password and password hint.
            preferences.setPassword("");
            preferences.setBackupPath("");
            preferences.setAccountEmail(email);
            if (fingerprintPageVisible) {
                preferences.setPasswordRequired(fingerprintEnabled);
            }
        } catch (Throwable e) {
            success = false;
            throw e;
        } finally {
            preferences.setConfirmDelete(success);
        }
        BroadcastSender.sendAppLockChanged(getActivity());
    }

    private void setupViews(View dialogLayout) {
        final EditText emailField = findEmailField(dialogLayout);
        emailField.setHint(getString(R.string.app_lock_email_description));
        final Resources resources = getResources();
        // The small hint size is applied only outside the dark theme.
        if (!resources.getBoolean(R.bool.dark_theme)) {
            ViewHelper.setHintSmallSize((EditText)dialogLayout.findViewById(R.id.pinHint));
            ViewHelper.setHintSmallSize(emailField);
        }
        // Both explanation texts start invisible, and updatePage reveals the one that belongs to
        // the current page.
        dialogLayout.findViewById(R.id.app_lock_text).setVisibility(View.INVISIBLE);
        dialogLayout.findViewById(R.id.app_lock_fingerprint_text).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The target fragment takes priority over the host activity. If neither implements
        // PinCallback, listener stays null.
        if (getTargetFragment() instanceof PinCallback) {
            listener = (PinCallback) getTargetFragment();
        } else if (activity instanceof PinCallback) {
            listener = (PinCallback) activity;
        }
    }

    /**
     * formatArgs fill placeholders in the message, such as the minimum length of 4. Clearing is
     * optional, so the hint and email errors keep what the user typed.
     */
    private void showError(int editTextId, int errorMessageId, boolean clearTextBox, Object... formatArgs) {
        final EditText target = (EditText) getDialog().findViewById(editTextId);
        target.setError(getString(errorMessageId, formatArgs));
        if (clearTextBox) {
            target.setText("");
        }
        target.requestFocus();
    }

    @SuppressWarnings("deprecation")
    final void updatePage(AlertDialog dialog, boolean manual) {
        switch (pageNo) {
            case PAGE_PIN:
                dialog.setTitle(R.string.set_pin);
                dialog.findViewById(R.id.pinContent).setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.app_lock_text).setVisibility(View.INVISIBLE);
                dialog.findViewById(R.id.app_lock_fingerprint_text).setVisibility(View.INVISIBLE);
                dialog.getButton(Dialog.BUTTON_NEGATIVE).setText(R.string.cancel);
                dialog.getButton(Dialog.BUTTON_POSITIVE).setText(R.string.next);
                if (manual) {
                    // Going back to the PIN page restores the field that had focus when it was
                    // left, or the PIN field if that id no longer resolves. With -1, focus is left
                    // unchanged.
                    if (firstPageFocusedViewId != -1) {
                        final View targetView = dialog.findViewById(firstPageFocusedViewId);
                        if (targetView != null) {
                            targetView.requestFocus();
                        } else {
                            dialog.findViewById(R.id.enterPin).requestFocus();
                        }
                    }
                }
                break;
            case PAGE_EMAIL:
                dialog.setTitle(R.string.app_lock_email);
                dialog.findViewById(R.id.pinContent).setVisibility(View.INVISIBLE);
                dialog.findViewById(R.id.app_lock_text).setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.app_lock_fingerprint_text).setVisibility(View.INVISIBLE);
                dialog.getButton(Dialog.BUTTON_NEGATIVE).setText(R.string.back);
                // Without the fingerprint page the email page is the last one, so its positive
                // button reads OK instead of Next.
                if (fingerprintPageVisible) {
                    dialog.getButton(Dialog.BUTTON_POSITIVE).setText(R.string.next);
                } else {
                    dialog.getButton(Dialog.BUTTON_POSITIVE).setText(R.string.ok);
                }
                if (manual) {
                    dialog.findViewById(R.id.email).requestFocus();
                }
                break;
            case PAGE_FINGERPRINT:
                // Title and checkbox text depend on the same isDeviceSupported check that onCreate
                // uses to decide whether the page exists.
                if (BiometricHelper.isDeviceSupported()) {
                    dialog.setTitle(R.string.biometric_prompt_title);
                    getFingerprintCheckBox().setText(BiometricHelper.buildPromptMessage(getActivity()));
                } else {
                    dialog.setTitle(R.string.fingerprint_requires_oreo);
                    getFingerprintCheckBox().setText(R.string.enable_fingerprint);
                }
                dialog.findViewById(R.id.pinContent).setVisibility(View.INVISIBLE);
                dialog.findViewById(R.id.app_lock_text).setVisibility(View.INVISIBLE);
                dialog.findViewById(R.id.app_lock_fingerprint_text).setVisibility(View.VISIBLE);
                dialog.getButton(Dialog.BUTTON_NEGATIVE).setText(R.string.back);
                dialog.getButton(Dialog.BUTTON_POSITIVE).setText(R.string.ok);
                break;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh creation queries the device. A recreated dialog takes the saved flag, page
        // and focus id, so the wizard continues where it was.
        if (savedInstanceState == null) {
            if (BiometricHelper.isDeviceSupported()) {
                fingerprintPageVisible = BiometricHelper.canAuthenticate(getActivity());
            } else if (BiometricSupport.isFingerprintSupported()) {
                fingerprintPageVisible = BiometricSupport.isFingerprintAvailable(getActivity());
            } else {
                fingerprintPageVisible = false;
            }
        } else {
            fingerprintPageVisible = savedInstanceState.getBoolean(SAVED_FINGERPRINT, false);
            pageNo = savedInstanceState.getInt(SAVED_PAGE_NO, 1);
            firstPageFocusedViewId = savedInstanceState.getInt(SAVED_FIRST_PAGE_FOCUSED_VIEW_ID, -1);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_app_lock_pin, null);
        setupViews(dialogLayout);
        if (savedInstanceState == null) {
            // Prefilled only on first creation, so text restored into the view after recreation is
            // not overwritten.
            ViewHelper.setTextAndMoveCursorToEnd(findEmailField(dialogLayout), getArguments().getString(EXTRA_EMAIL_ADDRESS));
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // This title is only the starting value; updatePage replaces it with the page title once
        // the dialog shows.
        builder.setTitle(TransparentSpanUtils.makeTransparent(getString(R.string.app_lock_email)));
        builder.setView(dialogLayout);
        // Null listeners here, rebound in onShow, because AlertDialog's default button handling
        // would dismiss the dialog on every click, even when validation fails.
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.next, null);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Skips setup if the fragment is no longer added by the time the dialog shows.
                if (isAdded()) {
                    updatePage(dialog, false);
                    final View negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    final View positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    negativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Cancel on the first page and Back on the later ones.
                            switch (pageNo) {
                                case PAGE_PIN:
                                    close();
                                    break;
                                case PAGE_EMAIL:
                                case PAGE_FINGERPRINT:
                                    previousPage(dialog);
                                    break;
                            }
                        }
                    });
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Each page must pass its check before advancing; the email page
                            // submits directly when it is the last page.
                            switch (pageNo) {
                                case PAGE_PIN:
                                    if (validatePin()) {
                                        nextPage(dialog);
                                    }
                                    break;
                                case PAGE_EMAIL:
                                    if (validateEmail()) {
                                        if (fingerprintPageVisible) {
                                            // Hides the keyboard left open by the email field
                                            // before the fingerprint page appears.
                                            ViewHelper.hideKeyboardFromView(getActivity(), getEmailField());
                                            nextPage(dialog);
                                        } else {
                                            submitPin();
                                        }
                                    }
                                    break;
                                case PAGE_FINGERPRINT:
                                    submitPin();
                                    break;
                            }
                        }
                    });
                }
            }
        });
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDialogDismissed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These three values are what onCreate reads back on recreation, under the same keys and
        // defaults.
        outState.putBoolean(SAVED_FINGERPRINT, fingerprintPageVisible);
        outState.putInt(SAVED_PAGE_NO, pageNo);
        outState.putInt(SAVED_FIRST_PAGE_FOCUSED_VIEW_ID, firstPageFocusedViewId);
    }

    @Override
    protected int getDefaultFocusId() {
        return R.id.enterPin;
    }
}
