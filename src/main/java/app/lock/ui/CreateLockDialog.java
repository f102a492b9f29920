/*
 * A three-page dialog that creates a password lock: page 1 takes the password, its confirmation
 * and a hint, page 2 an optional email, and page 3 a fingerprint option shown only when the device
 * can use it. On show, PageShowListener hands the buttons to NextClickListener and
 * CancelClickListener. These run the checks and move pageNo, and updatePage swaps the visible
 * layout and button labels. submitLockSetup saves everything in one transaction, broadcasts the
 * change, then notifies the listener. pageNo, fingerprintPageVisible and the remembered focus id
 * are kept in saved state.
 */
package app.lock.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import app.R;
import app.about.BroadcastSender;
import app.biometric.BiometricHelper;
import app.biometric.BiometricSupport;
import app.core.LockType;
import app.ui.BaseDialogFragment;
import app.util.EmailValidator;
import app.util.TransparentSpanUtils;
import app.util.ViewHelper;

public class CreateLockDialog extends BaseDialogFragment {

    /**
     * Decided in onCreate or restored from saved state; when false, page 2 is the last page and
     * saveSettings leaves the fingerprint setting untouched.
     */
    boolean fingerprintPageVisible;
    /**
     * One-based page number, 1 to 3, read directly by the click listeners.
     */
    int pageNo;
    /**
     * Id of the view that had focus when page 1 was left, used to restore focus on return; -1
     * means none.
     */
    private int firstPageFocusedViewId;
    /**
     * Stays null when neither the target fragment nor the activity implements CreateLockListener,
     * so every use checks for null.
     */
    private CreateLockListener listener7;

    public CreateLockDialog() {
        pageNo = 1;
        firstPageFocusedViewId = -1;
    }

    /**
     * Uses dismissAllowingStateLoss, so cancelling doesn't throw if the host's state was already
     * saved.
     */
    final void cancelDialog() {
        dismissAllowingStateLoss();
    }

    /**
     * Looks the box up in the live dialog, so it only works after onCreateDialog has run.
     */
    private CheckBox fingerprintCheckBox() {
        return (CheckBox) getDialog().findViewById(R.id.checkBoxFingerprint);
    }

    private boolean isFingerprintChecked() {
        return fingerprintCheckBox().isChecked();
    }

    /**
     * The email goes through arguments so it survives recreation; onCreateDialog fills it in only
     * on first creation.
     */
    public static CreateLockDialog newInstance(String emailAddress) {
        CreateLockDialog dialog = new CreateLockDialog();
        Bundle args = new Bundle();
        args.putString("emailAddress", emailAddress);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Focus is remembered only when leaving page 1; for example, leaving with the confirmation
     * field focused stores its id, and goToPreviousPage later refocuses it. There is no upper
     * bound check; callers advance only from pages 1 and 2.
     */
    final void goToNextPage(AlertDialog dialog) {
        if (pageNo == 1) {
            View currentFocusedView = dialog.getCurrentFocus();
            firstPageFocusedViewId = currentFocusedView != null ? currentFocusedView.getId() : -1;
        }
        pageNo++;
        updatePage(dialog, true);
    }

    /**
     * There is no lower bound check; CancelClickListener calls this only on pages 2 and 3.
     */
    final void goToPreviousPage(AlertDialog dialog) {
        pageNo--;
        updatePage(dialog, true);
    }

    private void saveSettings(String password, String passwordHint, String emailAddress,
                              boolean fingerprintEnabled) {
        // NotesRepository's endTransaction() begins the transaction and setConfirmDelete(ok) ends it.
        preferences.endTransaction();
        // On any failure the transaction is closed with false and the error rethrown; the
        // broadcast below is sent only after a successful close with true.
        try {
            preferences.setLockType(LockType.Password);
            preferences.setNoteTemplate("");
            preferences.setDefaultTag("");
            preferences.setPassword(password);
            preferences.setBackupPath(passwordHint);
            preferences.setAccountEmail(emailAddress);
            // The fingerprint setting is written only when page 3 was offered; otherwise its
            // stored value is kept.
            if (fingerprintPageVisible) {
                preferences.setPasswordRequired(fingerprintEnabled);
            }
        } catch (Throwable e) {
            preferences.setConfirmDelete(false);
            throw e;
        }
        preferences.setConfirmDelete(true);
        BroadcastSender.sendAppLockChanged(getActivity());
    }

    /**
     * Runs on the freshly inflated view before the dialog exists, so it uses view.findViewById
     * instead of getDialog(). Pages 2 and 3 start INVISIBLE rather than GONE, so they still take
     * part in layout.
     */
    private void setupViews(View view) {
        EditText emailField = emailFieldIn(view);
        emailField.setHint(getString(R.string.hint_email));
        // Unless the keep_hint_size resource is true, the hint text of the hint and email fields
        // is shrunk.
        if (!getResources().getBoolean(R.bool.keep_hint_size)) {
            ViewHelper.setHintSmallSize((EditText) view.findViewById(R.id.editTextPasswordHint));
            ViewHelper.setHintSmallSize(emailField);
        }

        view.findViewById(R.id.layoutEmailPage).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.layoutFingerprintPage).setVisibility(View.INVISIBLE);
    }

    /**
     * Reads every field while the dialog is still alive: the email is trimmed, while the password
     * and hint are kept exactly as typed. Saving comes before notifying the listener, and
     * dismissal comes last, so the listener sees the stored state.
     */
    final void submitLockSetup() {
        String password = readText(R.id.editTextPassword);
        String passwordHint = readText(R.id.editTextPasswordHint);
        String emailAddress = readEmail();
        boolean fingerprintEnabled = isFingerprintChecked();
        saveSettings(password, passwordHint, emailAddress, fingerprintEnabled);
        if (listener7 != null) {
            listener7.onLockCreated(password, passwordHint, emailAddress, fingerprintEnabled);
        }
        dismissAllowingStateLoss();
    }

    /**
     * requestFocus is false when PageShowListener calls this on show, so the initial focus is left
     * alone, and true on page changes.
     */
    final void updatePage(AlertDialog dialog, boolean requestFocus) {
        switch (pageNo) {
            case 1:
                dialog.setTitle(R.string.title_create_password);
                dialog.findViewById(R.id.layoutPasswordPage).setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.layoutEmailPage).setVisibility(View.INVISIBLE);
                dialog.findViewById(R.id.layoutFingerprintPage).setVisibility(View.INVISIBLE);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(R.string.button_cancel);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.button_next);
                // When returning to page 1, the remembered field gets focus again; if its id no
                // longer resolves, focus falls back to the password field.
                if (requestFocus && firstPageFocusedViewId != -1) {
                    View viewToFocus = dialog.findViewById(firstPageFocusedViewId);
                    if (viewToFocus != null) {
                        viewToFocus.requestFocus();
                    } else {
                        dialog.findViewById(R.id.editTextPassword).requestFocus();
                    }
                }
                break;
            case 2:
                dialog.setTitle(R.string.title_password_options);
                dialog.findViewById(R.id.layoutPasswordPage).setVisibility(View.INVISIBLE);
                dialog.findViewById(R.id.layoutEmailPage).setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.layoutFingerprintPage).setVisibility(View.INVISIBLE);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(R.string.button_back);
                // The positive label shows whether another page follows: Next when the fingerprint
                // page comes after, OK when page 2 submits.
                if (fingerprintPageVisible) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.button_next);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.button_ok);
                }
                if (requestFocus) {
                    dialog.findViewById(R.id.editTextEmail).requestFocus();
                }
                break;
            case 3:
                // The title and checkbox text come from BiometricHelper when isDeviceSupported()
                // is true; otherwise fixed strings are used.
                if (BiometricHelper.isDeviceSupported()) {
                    dialog.setTitle(R.string.title_fingerprint);
                    fingerprintCheckBox().setText(BiometricHelper.buildPromptMessage(getActivity()));
                } else {
                    dialog.setTitle(R.string.title_fingerprint_required);
                    fingerprintCheckBox().setText(R.string.checkbox_fingerprint);
                }
                dialog.findViewById(R.id.layoutPasswordPage).setVisibility(View.INVISIBLE);
                dialog.findViewById(R.id.layoutEmailPage).setVisibility(View.INVISIBLE);
                dialog.findViewById(R.id.layoutFingerprintPage).setVisibility(View.VISIBLE);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(R.string.button_back);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.button_ok);
                break;
            default:
                break;
        }
    }

    /**
     * Package-private so NextClickListener can hide the keyboard from this field.
     */
    final EditText emailField() {
        return (EditText) getDialog().findViewById(R.id.editTextEmail);
    }

    private EditText emailFieldIn(View view) {
        return (EditText) view.findViewById(R.id.editTextEmail);
    }

    @Override
    protected int getDefaultFocusId() {
        return R.id.editTextPassword;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getTargetFragment() instanceof CreateLockListener) {
            listener7 = (CreateLockListener) getTargetFragment();
        } else if (activity instanceof CreateLockListener) {
            listener7 = (CreateLockListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            fingerprintPageVisible = savedInstanceState.getBoolean("fingerprintPageVisible", false);
            pageNo = savedInstanceState.getInt("pageNo", 1);
            firstPageFocusedViewId = savedInstanceState.getInt("firstPageFocusedViewId", -1);
        } else {
            if (BiometricHelper.isDeviceSupported()) {
                fingerprintPageVisible = BiometricHelper.canAuthenticate(getActivity());
            } else if (BiometricSupport.isFingerprintSupported()) {
                fingerprintPageVisible = BiometricSupport.isFingerprintAvailable(getActivity());
            } else {
                fingerprintPageVisible = false;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_create_lock, null);
        setupViews(view);

        // The field is filled only on first creation, so text restored after recreation is not
        // overwritten by the argument.
        if (savedInstanceState == null) {
            ViewHelper.setTextAndMoveCursorToEnd(
                    emailFieldIn(view), getArguments().getString("emailAddress"));
        }

        // The buttons get null listeners here; PageShowListener replaces their click handling on
        // show, so a press does not dismiss the dialog. The transparent title is replaced by
        // updatePage once the dialog is shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(TransparentSpanUtils.makeTransparent(getString(R.string.title_password_options)))
                .setView(view)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_next, null);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new PageShowListener(this, dialog));
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener7 != null) {
            listener7.onDismissed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("fingerprintPageVisible", fingerprintPageVisible);
        outState.putInt("pageNo", pageNo);
        outState.putInt("firstPageFocusedViewId", firstPageFocusedViewId);
    }

    private String readEmail() {
        return emailField().getText().toString().trim();
    }

    private String readText(int viewId) {
        Dialog dialog = getDialog();
        return ((EditText) dialog.findViewById(viewId)).getText().toString();
    }

    /**
     * Sets the error message, optionally clears the field, and moves focus there; formatArgs fill
     * the message, for example the minimum length 4.
     */
    private void showFieldError(int viewId, int errorResId, boolean clearViewText, Object... formatArgs) {
        Dialog dialog = getDialog();
        EditText textView = (EditText) dialog.findViewById(viewId);
        textView.setError(getString(errorResId, formatArgs));
        if (clearViewText) {
            textView.setText("");
        }
        textView.requestFocus();
    }

    /**
     * An empty email is allowed; only non-empty text that fails EmailValidator is rejected.
     */
    boolean validateEmail() {
        if (!TextUtils.isEmpty(readEmail()) && !EmailValidator.isValid(readEmail())) {
            showFieldError(R.id.editTextEmail, R.string.error_invalid_email, false);
            return false;
        }
        return true;
    }

    /**
     * Checks in this order and stops at the first failure: empty password, fewer than 4
     * characters, confirmation mismatch, hint equal to the password. For example, "abc" fails on
     * length, "abcd" with confirmation "abce" fails as a mismatch, and "abcd" with hint "abcd"
     * flags the hint field. The length and mismatch failures clear both the password and the
     * confirmation.
     */
    boolean validatePasswords() {
        if (TextUtils.isEmpty(readText(R.id.editTextPassword))) {
            showFieldError(R.id.editTextPassword, R.string.error_empty_password, true);
            return false;
        } else if (!TextUtils.isEmpty(readText(R.id.editTextPassword)) && readText(R.id.editTextPassword).length() < 4) {
            showFieldError(R.id.editTextPassword, R.string.error_password_too_short, true, 4);
            ((EditText) getDialog().findViewById(R.id.editTextPasswordConfirm)).setText("");
            return false;
        } else if (!readText(R.id.editTextPassword).equals(readText(R.id.editTextPasswordConfirm))) {
            showFieldError(R.id.editTextPassword, R.string.error_password_mismatch, true);
            ((EditText) getDialog().findViewById(R.id.editTextPasswordConfirm)).setText("");
            return false;
        } else if (!TextUtils.isEmpty(readText(R.id.editTextPassword)) && readText(R.id.editTextPassword).equals(readText(R.id.editTextPasswordHint))) {
            showFieldError(R.id.editTextPasswordHint, R.string.error_password_hint, false);
            return false;
        } else {
            return true;
        }
    }

    /**
     * onLockCreated fires only after the settings are saved; onDismissed fires on every dismissal.
     */
    public interface CreateLockListener {
        void onDismissed();

        void onLockCreated(String password, String passwordHintText, String emailAddress, boolean fingerprintEnabled);
    }
}
