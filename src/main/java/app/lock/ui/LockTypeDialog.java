/*
 * A single-choice dialog for picking the app lock delay from the AppLockDelay values. The labels
 * are built in enum order and the current delay's ordinal is preselected, so a row's position
 * equals its ordinal. A tap maps the index back to the enum, saves it, notifies the listener,
 * broadcasts the change and closes the dialog.
 */
package app.lock.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import app.R;
import app.about.BroadcastSender;
import app.core.AppLockDelay;
import app.ui.BaseDialogFragment;

public class LockTypeDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {

    private LockTypeListener listener4;

    /**
     * This index is only valid because lockTypeLabels builds the list in values() order.
     */
    private int selectedLockTypeIndex() {
        return preferences.getLockDelay().ordinal();
    }

    private String[] lockTypeLabels() {
        String[] labels = new String[AppLockDelay.values().length];
        for (int i = 0; i < AppLockDelay.values().length; i++) {
            labels[i] = getString(AppLockDelay.values()[i].getLabelResId());
        }
        return labels;
    }

    public static LockTypeDialog newInstance() {
        return new LockTypeDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getTargetFragment() instanceof LockTypeListener) {
            listener4 = (LockTypeListener) getTargetFragment();
        } else if (activity instanceof LockTypeListener) {
            listener4 = (LockTypeListener) activity;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppLockDelay delay = AppLockDelay.values()[which];
        preferences.setLockDelay(delay);
        if (listener4 != null) {
            listener4.onLockTypeSelected(delay);
        }
        BroadcastSender.sendAppLockDelayChanged(getActivity());
        dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getActivity().getString(R.string.title_delay))
                .setSingleChoiceItems(lockTypeLabels(), selectedLockTypeIndex(), this)
                .setNegativeButton(R.string.button_cancel, null);

        return builder.create();
    }

    public interface LockTypeListener {
        void onLockTypeSelected(AppLockDelay delay);
    }
}
