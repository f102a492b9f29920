/*
 * Edits a folder name in a dialog that stays open until the name passes validation. The folder is
 * looked up by id in onCreate, and a null result means add mode. OK runs validateInput, which
 * checks the trimmed text against every other folder's name. saveFolder then inserts or updates
 * the folder and sends the broadcasts.
 */
package folder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import app.about.BroadcastSender;
import app.about.FolderNames;
import app.notes.Folder;
import app.ui.BaseDialogFragment;
import app.util.ToastUtils;

import net.dalbetro.android.mynotes.R;

import java.util.List;

/**
 * Adds a folder, or renames one, with the same checks as the tag editor: the trimmed name must not
 * be empty and no other folder may have it. Saving sends FOLDERS_CHANGED, so open folder lists
 * reload.
 */
public class EditFolderDialogFragment extends BaseDialogFragment {
    /**
     * Null while adding. Set from the id argument in onCreate, before onCreateDialog reads it.
     */
    private Folder folder = null;

    public static EditFolderDialogFragment newInstance() {
        return newInstance(-1L);
    }

    public static EditFolderDialogFragment newInstanceForNewFolder() {
        return newInstance(-1L);
    }

    public static EditFolderDialogFragment newInstance(long folderId) {
        EditFolderDialogFragment fragment = new EditFolderDialogFragment();

        Bundle args = new Bundle();
        args.putLong("folderId", folderId);
        fragment.setArguments(args);

        return fragment;
    }

    private boolean isNewFolder() {
        return folder == null;
    }

    private EditText getNameEditText() {
        return (EditText) getDialog().findViewById(R.id.folder_name_edit_text);
    }

    private String getInputText() {
        return getNameEditText().getText().toString().trim();
    }

    private void showError(int resourceId) {
        getNameEditText().setError(getString(resourceId));
        getNameEditText().requestFocus();
    }

    private boolean validateInput() {
        // A name of only spaces trims to empty and is refused here.
        if (TextUtils.isEmpty(getInputText())) {
            showError(R.string.error_empty_folder_name);
            return false;
        }

        // The folder being edited may keep its own name.
        for (Folder other : (List<Folder>) preferences.listFolders()) {
            if (!isNewFolder() && other.getId() == folder.getId()) {
                continue;
            }
            // The comparison is exact and case-sensitive. Typing "Work " trims to "Work" and is
            // refused if another folder is named "Work", but "work" is accepted.
            if (FolderNames.getFolderName(other).equals(getInputText())) {
                showError(R.string.error_duplicate_folder_name);
                return false;
            }
        }

        return true;
    }

    private void saveFolder() {
        if (isNewFolder()) {
            Folder newFolder = new Folder();
            newFolder.setName(getInputText());
            preferences.insertFolder(newFolder);
        } else {
            // An unchanged name returns before any write, broadcast or toast.
            if (FolderNames.getFolderName(folder).equals(getInputText())) {
                return;
            }
            folder.setName(getInputText());
            // containsFolder is the repository call that updates the live folder row.
            preferences.containsFolder(folder);
            // Note rows show the folder name.
            BroadcastSender.sendNotesChanged(getActivity());
        }
        BroadcastSender.sendFoldersChanged(getActivity());
        ToastUtils.showShortToast(getActivity(), R.string.folder_saved);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No folder has id -1, so newInstance() opens in add mode.
        folder = preferences.getFolderById(getArguments().getLong("folderId"));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View content = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_folder_editor, null);

        // Filled only on first creation. After a rotation, the EditText restores what the user had
        // typed.
        if (savedInstanceState == null && !isNewFolder()) {
            ((EditText) content.findViewById(R.id.folder_name_edit_text)).setText(FolderNames.getFolderName(folder));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(isNewFolder() ? R.string.new_folder : R.string.title_edit_folder);
        builder.setView(content);
        // The null listener is replaced in onShow. This is because a listener passed here would
        // close the dialog even when the name is refused.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, null);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The dialog stays open while the name is refused.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // isAdded guards against a click that arrives after the fragment has left
                        // its activity, when getActivity and the dialog views are no longer
                        // usable.
                        if (isAdded() && validateInput()) {
                            saveFolder();
                            dismiss();
                        }
                    }
                });
            }
        });

        return dialog;
    }
}
