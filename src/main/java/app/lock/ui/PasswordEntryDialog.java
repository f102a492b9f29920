/*
 * Asks for the app password before continuing. On OK the entry is compared with the stored
 * password: a match dismisses the dialog and notifies the listener, and a mismatch shows an error,
 * clears the field and keeps the dialog open. Only the OK button is rewired; Cancel keeps the
 * default AlertDialog dismissal.
 */
package app.lock.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.R;
import app.ui.BaseDialogFragment;
import app.util.ObjectUtils;

public class PasswordEntryDialog extends BaseDialogFragment {

    private PasswordEnteredListener listener6;

    private boolean validatePassword() {
        // Compares the stored password with the typed text as it is, with no trimming.
        boolean isPasswordValid = ObjectUtils.equalsNullSafe(preferences.getPassword(), readInput());
        if (!isPasswordValid) showInputError();
        return isPasswordValid;
    }

    private String readInput() {
        Dialog dialog = getDialog();
        return ((EditText) dialog.findViewById(R.id.editTextPassword)).getText().toString();
    }

    public static PasswordEntryDialog newInstance() {
        return new PasswordEntryDialog();
    }

    /**
     * Clears the wrong entry and refocuses the field so the user can type again at once.
     */
    private void showInputError() {
        Dialog dialog = getDialog();
        EditText editText = (EditText) dialog.findViewById(R.id.editTextPassword);
        editText.setError(getString(R.string.error_invalid_password));
        editText.setText("");
        editText.requestFocus();
    }

    @Override
    protected int getDefaultFocusId() {
        return R.id.editTextPassword;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getTargetFragment() instanceof PasswordEnteredListener) {
            listener6 = (PasswordEnteredListener) getTargetFragment();
        } else if (activity instanceof PasswordEnteredListener) {
            listener6 = (PasswordEnteredListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_password)
                .setView(inflater.inflate(R.layout.dialog_confirm_password, null))
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_ok, null);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                if (!isAdded())
                    return;

                // Buttons can only be fetched after the dialog is shown, so the handler is
                // attached here instead of in the builder, where a press would always dismiss.
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        if (validatePassword()) {
                            // Dismisses before notifying; listener6 is called without a null
                            // check, so the host must implement PasswordEnteredListener.
                            dismissAllowingStateLoss();
                            listener6.onPasswordEntered();
                        }
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * Called only after a matching password has been entered.
     */
    public interface PasswordEnteredListener {
        void onPasswordEntered();
    }
}
