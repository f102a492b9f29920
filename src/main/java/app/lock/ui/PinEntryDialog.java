/*
 * Asks for the PIN before continuing. On OK the entry is compared with preferences.getDeviceId():
 * a match dismisses the dialog and notifies the listener, and a mismatch shows an error, clears
 * the field and leaves the dialog open. The OK handler is set once the dialog is shown, so a wrong
 * PIN does not close it; Cancel still dismisses normally.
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

public class PinEntryDialog extends BaseDialogFragment {

    private PinEnteredListener listener5;

    private boolean validatePin() {
        // The typed text is compared as it is, with no trimming.
        boolean isPinValid = ObjectUtils.equalsNullSafe(preferences.getDeviceId(), readInput());
        if (!isPinValid) showInputError();
        return isPinValid;
    }

    private String readInput() {
        Dialog dialog = getDialog();
        return ((EditText) dialog.findViewById(R.id.editTextPin)).getText().toString();
    }

    public static PinEntryDialog newInstance() {
        return new PinEntryDialog();
    }

    /**
     * Clears the rejected PIN and refocuses the field for another try.
     */
    private void showInputError() {
        Dialog dialog = getDialog();
        EditText editText = (EditText) dialog.findViewById(R.id.editTextPin);
        editText.setError(getString(R.string.error_invalid_pin));
        editText.setText("");
        editText.requestFocus();
    }

    @Override
    protected int getDefaultFocusId() {
        return R.id.editTextPin;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getTargetFragment() instanceof PinEnteredListener) {
            listener5 = (PinEnteredListener) getTargetFragment();
        } else if (activity instanceof PinEnteredListener) {
            listener5 = (PinEnteredListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_pin)
                .setView(inflater.inflate(R.layout.dialog_confirm_pin, null))
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_ok, null);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                if (!isAdded())
                    return;

                // Only the positive button is rewired, after show, since getButton has nothing to
                // return earlier.
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        if (validatePin()) {
                            dismissAllowingStateLoss();
                            // listener5 is called without a null check, so the host must implement
                            // PinEnteredListener.
                            listener5.onPinEntered();
                        }
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * Called only after a matching PIN has been entered.
     */
    public interface PinEnteredListener {
        void onPinEntered();
    }
}
