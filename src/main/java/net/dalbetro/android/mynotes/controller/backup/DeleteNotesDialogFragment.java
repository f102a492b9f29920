/*
 * Builds a restore confirmation dialog for one or more note ids, held in the arguments under
 * "noteIds", with a checkbox whose state is reported as the as-copies flag. Once the dialog is
 * shown, the positive button's click handler is replaced. The callback runs and the dialog closes
 * only when the activity is not lockable. The listener is the target fragment if it implements
 * OnDeleteConfirmedListener, otherwise the activity.
 */
package net.dalbetro.android.mynotes.controller.backup;

import net.dalbetro.android.mynotes.R;

import app.ui.BaseDialogFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Confirms restoring one or more notes from a backup preview and offers to restore them as copies.
 * The ids are kept in the arguments so they survive re-creation.
 */
public class DeleteNotesDialogFragment extends BaseDialogFragment {

    private View dialogView;
    private OnDeleteConfirmedListener listener;

    /**
     * Read from the arguments on each call rather than cached in a field.
     */
    private long[] getNoteIds() {
        return getArguments().getLongArray("noteIds");
    }

    public interface OnDeleteConfirmedListener {
        void onDeleteConfirmed(long[] noteIds, boolean asCopies);
    }

    private boolean isOptionChecked() {
        return ((CheckBox) dialogView.findViewById(R.id.etSecureRemove)).isChecked();
    }

    /**
     * Wraps a single id in a one-element array, which makes updateLabels choose the singular
     * texts.
     */
    public static DeleteNotesDialogFragment newInstance(long noteId) {
        long[] noteIds = {noteId};
        return newInstanceForIds(noteIds);
    }

    public static DeleteNotesDialogFragment newInstanceForIds(long[] noteIds) {
        DeleteNotesDialogFragment fragment = new DeleteNotesDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putLongArray("noteIds", noteIds);
        fragment.setArguments(arguments);
        return fragment;
    }

    private void updateLabels() {
        TextView tvTitle = (TextView) dialogView.findViewById(R.id.tvTitle);
        TextView cbSecureRemove = (CheckBox) dialogView.findViewById(R.id.etSecureRemove);
        // Only a length of exactly 1 picks the singular wording. Any other length, including an
        // empty array, gets the plural texts.
        if (getNoteIds().length == 1) {
            tvTitle.setText(getString(R.string.restore_note_question));
            cbSecureRemove.setText(getString(R.string.hint_restore_note_as_copy));
        } else {
            tvTitle.setText(getString(R.string.restore_notes_question));
            cbSecureRemove.setText(getString(R.string.hint_restore_notes_as_copies));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A target fragment that implements the interface wins over the activity. If neither does,
        // listener stays null and confirming only dismisses.
        if (getTargetFragment() instanceof OnDeleteConfirmedListener) {
            listener = (OnDeleteConfirmedListener) getTargetFragment();
        } else if (activity instanceof OnDeleteConfirmedListener) {
            listener = (OnDeleteConfirmedListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        dialogView = inflater.inflate(R.layout.delete_note_secure_option_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.restore_notes);
        builder.setView(dialogView);
        builder.setNegativeButton(R.string.action_cancel, null);
        // The null listener is only a placeholder so that the button exists; its real handler is
        // set in onShow.
        builder.setPositiveButton(R.string.restore, null);
        // Must run after the inflate above, since it looks up views in dialogView.
        updateLabels();

        final AlertDialog dialog = builder.create();
        // Setting the handler directly on the button replaces the builder's default click
        // handling, so the dialog is not closed automatically. While isActivityLockable() is true,
        // a click does nothing and the dialog stays open.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button deleteButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isActivityLockable()) {
                            dismiss();
                            if (listener != null) {
                                listener.onDeleteConfirmed(getNoteIds(), isOptionChecked());
                            }
                        }
                    }
                });
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Returning true consumes the menu key, so it has no effect while the dialog is
                // shown. Other keys get normal handling.
                return keyCode == KeyEvent.KEYCODE_MENU;
            }
        });
        return dialog;
    }
}
