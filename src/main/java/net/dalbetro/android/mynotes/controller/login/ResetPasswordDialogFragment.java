/*
 * Resets the password or PIN after the user gets a one-time code. The dialog shows the account
 * email the code goes to and offers a button that opens OneTimeCodeDialogFragment with this
 * fragment as its target. It also validates the entered password before flushing the cache,
 * notifying the activity and broadcasting the lock change. The request button is enabled only when
 * more than 30 minutes have passed since the last recorded send, and onCodeDialogDismissed
 * re-checks this when the code dialog closes. resetInProgress is saved in instance state, so the
 * reset button stays disabled after recreation once it has been pressed.
 */
package net.dalbetro.android.mynotes.controller.login;

import app.about.AppPreferences;
import app.about.BroadcastSender;

import app.core.LockType;

import app.ui.BaseDialogFragment;
import app.ui.MessageDialogFragment;

import app.util.NetworkUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.dalbetro.android.mynotes.R;

public class ResetPasswordDialogFragment extends BaseDialogFragment implements OneTimeCodeDialogFragment.OnDismissListener {

    private OnResetListener resetListener;
    /**
     * Becomes true when a valid reset is confirmed. It is restored in onCreateDialog before onShow
     * reads it.
     */
    private boolean resetInProgress;

    public interface OnResetListener {
        void onResetConfirmed();
    }

    public static ResetPasswordDialogFragment newInstance() {
        return new ResetPasswordDialogFragment();
    }

    private boolean isCodeExpired() {
        // The limit is 30 × 60 × 1000 = 1,800,000 ms. For example, a send 31 minutes ago gives
        // 1,860,000 ms, which is greater, so the code counts as expired. Math.abs also makes a
        // send time in the future count by its distance.
        return Math.abs(System.currentTimeMillis() - AppPreferences.getOneTimeCodeSendTime()) > 30 * 60 * 1000;
    }

    private boolean validateInput() {

        if (TextUtils.isEmpty(getPassword())) {
            showError(R.string.message_set_new_password);
            return false;
        }

        // The second check compares the entered text with preferences.getDeviceName() and rejects
        // any mismatch with the passwordsDiffer error.
        if (!getPassword().equals(preferences.getDeviceName())) {
            showError(R.string.passwordsDiffer);
            return false;
        }

        return true;
    }

    private void adjustMessageLines(Dialog dialog) {

        TextView messageText = dialog.findViewById(R.id.instruction1);
        if (messageText != null) {
            // The current line count is fixed as the minimum, so the text keeps its height if its
            // content later changes.
            messageText.setMinLines(messageText.getLineCount());
        }
    }

    private String getPassword() {
        return getPasswordField().getText().toString();
    }

    private EditText getPasswordField() {
        // This only works while the dialog exists, because it looks the field up in getDialog().
        return (EditText) getDialog().findViewById(R.id.password);
    }

    private void requestCode() {

        if (!isCodeExpired()) {
            MessageDialogFragment.createInstance(
                getString(R.string.dialog_title_instructions),
                getString(R.string.instruction_code_expired)).show(getActivity().getFragmentManager(), "info");
        }
        else if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            MessageDialogFragment.createInstance(
                getString(R.string.dialog_title_instructions),
                getString(R.string.instruction_code_expired) + "\n\n" + getString(R.string.message_no_connection)).show(getActivity().getFragmentManager(), "info");
        }
        else {
            ((Button) getDialog().findViewById(R.id.requestCodeButton)).setEnabled(false);

            OneTimeCodeDialogFragment dialogFragment = OneTimeCodeDialogFragment.newInstance();
            // Setting this fragment as target lets OneTimeCodeDialogFragment pick it up as its
            // OnDismissListener in onAttach.
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getActivity().getFragmentManager(), "sendOneTimeCode");
        }
    }

    private void resetData() {

        // The cache is flushed before the activity is told and the lock change is broadcast, so
        // receivers act after the flush.
        preferences.flushCache();
        if (resetListener != null) {
            resetListener.onResetConfirmed();
        }
        BroadcastSender.sendAppLockChanged(getActivity());
        dismiss();
    }

    private void bindViews(View v) {

        TextView step1 = v.findViewById(R.id.instruction1);
        TextView step2 = v.findViewById(R.id.instruction2);

        Button requestCodeButton = v.findViewById(R.id.requestCodeButton);
        // This is the initial state. updateResetButton applies the same rule again later.
        requestCodeButton.setEnabled(isCodeExpired());

        requestCodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                requestCode();
            }
        });

        // Html.fromHtml turns the &#8594; entity into a right arrow between the label and the
        // email.
        step1.setText(Html.fromHtml(String.format("1. %s &#8594; %s", getString(R.string.message_you_received_code),
            preferences.getAccountEmail())));
        step2.setText(String.format("2. %s", getString(R.string.message_set_new_password)));
    }

    @Override
    protected int getDelayMillis() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? 125 : -1;
    }

    @Override
    public void onCodeDialogDismissed() {
        // getDialog() may be null here, and updateResetButton returns early in that case.
        updateResetButton(getDialog());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof OnResetListener) {
            resetListener = (OnResetListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Restored before the dialog is built, because onShow sets the reset button from this
        // flag.
        if (savedInstanceState != null) {
            resetInProgress = savedInstanceState.getBoolean("resetInProgress", false);
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_reset_password, null);
        bindViews(view);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        if (preferences.getLockType() == LockType.Pin) {
            builder.setTitle(R.string.dialog_title_reset_pin);
            // The null listener leaves the button's behaviour to onShow. There, setting the
            // Button's own click listener keeps the dialog open when validation fails.
            builder.setPositiveButton(R.string.button_reset_pin, null);
        }
        else {
            builder.setTitle(R.string.dialog_title_reset_password);
            builder.setPositiveButton(R.string.button_reset_password, null);
        }
        builder.setNegativeButton(R.string.button_cancel, null);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // Skips wiring when the fragment is no longer attached, since validation and
                // getString need the fragment.
                if (!isAdded()) {
                    return;
                }

                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setEnabled(!resetInProgress);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!validateInput()) {
                            return;
                        }

                        // The flag is set before resetData, so a save during dismissal records
                        // that the reset happened.
                        resetInProgress = true;
                        button.setEnabled(false);
                        resetData();
                    }
                });

                adjustMessageLines(dialog);
            }
        });
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean("resetInProgress", resetInProgress);
    }

    @Override
    protected int getDefaultFocusId() {
        return R.id.password;
    }

    private void updateResetButton(Dialog dialog) {
        if (dialog == null) {
            return;
        }

        // Looks up the request-code button and re-applies the 30-minute expiry rule to it.
        Button resetButton = dialog.findViewById(R.id.requestCodeButton);
        if (resetButton != null) {
            resetButton.setEnabled(isCodeExpired());
        }
    }

    private void showError(int resId) {
        getPasswordField().setError(getString(resId));
        getPasswordField().requestFocus();
    }
}
