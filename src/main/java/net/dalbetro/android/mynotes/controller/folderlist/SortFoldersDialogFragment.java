/*
 * Shows a single-choice list of folder sort orders, name or note count, with the current
 * preference preselected, and reports a tap to the host activity. Choosing an item reports it at
 * once and closes the dialog; there is no confirm button, only cancel.
 */
package net.dalbetro.android.mynotes.controller.folderlist;

import net.dalbetro.android.mynotes.R;

import app.about.AppPreferences;
import app.core.NoteSortType;
import app.ui.BaseDialogFragment;
import app.util.StringUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class SortFoldersDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    public interface OnSortOrderChangedListener {
        void onSortOrderSelected(NoteSortType sortOrder);
    }

    private OnSortOrderChangedListener listener;

    /**
     * The index must match the item order in getSortItems: 0 is name and 1 is note count. Any
     * other stored type preselects name.
     */
    private int getSortOrderIndex() {
        NoteSortType noteSort = AppPreferences.getFolderSortBy();
        switch (noteSort) {
            case NoteCount:
                return 1;
            case Name:
            default:
                return 0;
        }
    }

    private CharSequence[] getSortItems() {
        return StringUtils.getStrings(getActivity(), R.string.name, R.string.note_count);
    }

    public static SortFoldersDialogFragment newInstance() {
        return new SortFoldersDialogFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnSortOrderChangedListener) {
            listener = (OnSortOrderChangedListener) activity;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // While the activity is lockable, the tap is ignored and the dialog stays open. Otherwise
        // the choice is reported if a listener exists, and the dialog is dismissed.
        if (!isActivityLockable()) {
            if (listener != null) {
                switch (which) {
                    case 0:
                        listener.onSortOrderSelected(NoteSortType.Name);
                        break;
                    case 1:
                        listener.onSortOrderSelected(NoteSortType.NoteCount);
                        break;
                }
            }
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.sort_by));
        builder.setSingleChoiceItems(getSortItems(), getSortOrderIndex(), this);
        builder.setNegativeButton(R.string.action_cancel, null);
        return builder.create();
    }
}
