/*
 * Edits the account email in a single-field dialog. The field is prefilled from preferences on
 * first creation. OK checks the trimmed text, saves it, notifies an EmailCallback and then
 * dismisses, while an invalid entry keeps the dialog open with an error on the field. Cancel keeps
 * the builder's default handling and closes without saving.
 */
package app.lock.ui;

import app.ui.BaseDialogFragment;
import app.util.EmailValidator;
import app.util.ViewHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import net.dalbetro.android.mynotes.R;

public class EmailDialog extends BaseDialogFragment {
    private EmailCallback listener;

    public interface EmailCallback {
        void onEmailSaved();
    }

    private boolean isEmailValid() {
        // Empty input passes, so OK on a blank field stores an empty address. Only non-empty text
        // is checked by EmailValidator.
        if (!TextUtils.isEmpty(getEmail()) && !EmailValidator.isValid(getEmail())) {
            showError(R.string.invalid_email);
            return false;
        }
        return true;
    }

    private String getEmail() {
        return getEmailField().getText().toString().trim();
    }

    private EditText getEmailField() {
        return (EditText) getDialog().findViewById(R.id.email);
    }

    private EditText findEmailField(View view) {
        return (EditText) view.findViewById(R.id.email);
    }

    public static EmailDialog newInstance() {
        return new EmailDialog();
    }

    private void saveEmail() {
        // Trimmed text is stored. The save comes before the callback so the listener sees the new
        // value, and the caller dismisses afterward.
        final String emailAddress = getEmail();
        preferences.setAccountEmail(emailAddress);
        if (listener != null) {
            listener.onEmailSaved();
        }
    }

    private void showError(int errorMessageId) {
        getEmailField().setError(getString(errorMessageId));
        getEmailField().requestFocus();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The target fragment comes first, then the host activity. If neither implements
        // EmailCallback, listener stays null and the save happens without notice.
        if (getTargetFragment() instanceof EmailCallback) {
            listener = (EmailCallback) getTargetFragment();
        } else if (activity instanceof EmailCallback) {
            listener = (EmailCallback) activity;
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_app_lock_email, null);
        if (savedInstanceState == null) {
            // Prefilled only on first creation, so text restored into the field after recreation
            // is kept.
            ViewHelper.setTextAndMoveCursorToEnd(findEmailField(dialogLayout), preferences.getAccountEmail());
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_lock_email);
        builder.setView(dialogLayout);
        // A null listener here, replaced in onShow, because the default handler would dismiss even
        // when the input is invalid.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, null);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                if (isAdded()) {
                    final View positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (isEmailValid()) {
                                saveEmail();
                                // Reached only after a successful check and save. The state-loss
                                // variant allows dismissal even after state has been saved.
                                dismissAllowingStateLoss();
                            }
                        }
                    });
                }
            }
        });
        return dialog;
    }

    @Override
    protected int getDefaultFocusId() {
        return R.id.email;
    }
}
