/*
 * Asks whether to abandon the current operation, offering to continue or to cancel. Choosing
 * cancel, or cancelling the dialog, clears local backups through the repository. Choosing continue
 * calls onConfirmed on the listener found in onAttach: the target fragment if it implements
 * ConfirmListener, otherwise the host activity.
 */
package backup.dialog;

import app.ui.BaseDialogFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import net.dalbetro.android.mynotes.R;

public class ConfirmCancelDialog extends BaseDialogFragment {

    private ConfirmListener listener;

    public interface ConfirmListener {
        void onConfirmed();
    }

    public static ConfirmCancelDialog newInstance() {
        return new ConfirmCancelDialog();
    }

    /**
     * Shared by the negative button and onCancel so both ways out have the same effect.
     */
    private void cancelOperation() {
        appComponent.getNoteRepository().clearLocalBackups();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The target fragment is preferred. If neither it nor the activity implements
        // ConfirmListener, listener stays null and continue only closes the dialog.
        if (getTargetFragment() != null && getTargetFragment() instanceof ConfirmListener)
            listener = (ConfirmListener) getTargetFragment();
        else if (activity instanceof ConfirmListener)
            listener = (ConfirmListener) activity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        cancelOperation();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.confirm_cancel_operation) + "\n\n" +
                getString(R.string.operation_will_be_cancelled));
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                cancelOperation();
            }
        });
        builder.setPositiveButton(R.string.action_continue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                if (listener != null)
                    listener.onConfirmed();
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
        Dialog dialog = builder.create();
        // Touches outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false);
        // This listener replaces the one set on the builder, so only the menu key is consumed.
        // Other keys, back included, fall through to the dialog's default handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_MENU;
            }
        });
        return dialog;
    }
}
