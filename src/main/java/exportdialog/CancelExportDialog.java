/*
 * Confirmation dialog that asks whether to cancel a running export. Choosing Yes forwards to a
 * listener resolved at attach time, which prefers the target fragment over the activity. The
 * Cancel button, or cancelling the dialog itself, makes the data store clean up instead.
 */
package exportdialog;

import app.R;
import app.ui.BaseDialogFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

public class CancelExportDialog extends BaseDialogFragment {
    private CancelExportListener listener;

    public interface CancelExportListener {
        void onCancelConfirmed();
    }

    public static CancelExportDialog newInstance() {
        return  new CancelExportDialog();
    }

    /**
     * Shared by the Cancel button and onCancel, so both paths end in the same data store clean-up.
     */
    private void cancelExport() {
        appComponent.getDataStore().cleanUp();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // When neither the target fragment nor the activity implements the interface, listener
        // stays null and Yes only closes the dialog.
        if ((getTargetFragment() != null) && (getTargetFragment() instanceof CancelExportListener)) {
            listener = (CancelExportListener) getTargetFragment();
        } else if (activity instanceof CancelExportListener) {
            listener = (CancelExportListener) activity;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        cancelExport();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Two strings are joined with a blank line into one message, since an AlertDialog message
        // is a single string.
        StringBuilder message = new StringBuilder();
        message.append(getString(R.string.title_cancelExportDialog));
        message.append("\n\n");
        message.append(getString(R.string.title_continueExportDialog));
        builder.setMessage(message.toString());

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelExport();
            }
        });

        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onCancelConfirmed();
                }
            }
        });
        // This consume-everything listener is replaced by the one set on the created dialog below,
        // so it has no lasting effect.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });

        Dialog dialog = builder.create();
        // Outside touches must not cancel, because cancelling runs onCancel and with it the
        // clean-up.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the Menu key is consumed; Back and other keys reach the default handling.
                return (keyCode == KeyEvent.KEYCODE_MENU);
            }
        });
        return dialog;
    }
}
