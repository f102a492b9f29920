/*
 * Dialog for renaming an exported file of a given type. The name field is filled with the original
 * name, with the base part selected, and the keyboard opens shortly after the dialog shows. Rename
 * validates the trimmed entry and renames through the data store. Only when a rename actually
 * happened does it notify the listener and show a toast, and the dialog closes either way. The
 * button handlers are installed on show, so failed validation keeps the dialog open.
 */
package exportdialog;

import app.R;
import app.export.ExportSettings;
import app.ui.BaseDialogFragment;
import app.util.ToastUtils;
import app.util.ViewHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

public class RenameFileDialog extends BaseDialogFragment {
    private RenameListener listener;

    public static RenameFileDialog newInstance(ExportSettings.ExportFileType fileType, String fileName) {
        RenameFileDialog dialog = new RenameFileDialog();

        Bundle args = new Bundle();
        args.putString("fileType", fileType.name());
        args.putString("originalFileName", fileName);
        dialog.setArguments(args);

        return dialog;
    }

    public interface RenameListener {
        void onRenamed(String newFileName);
    }

    /**
     * A name passes when it is non-empty and either equals the original or names no existing
     * export of this type. For example, an unchanged name passes without checking the store.
     */
    private boolean validate() {
        if (TextUtils.isEmpty(getEnteredName())) {
            showError(R.string.exportFile_errorEmptyName);
            return false;
        }

        if ((getOriginalName().equals(getEnteredName())) ||
                (!appComponent.getDataStore().exportExists(getFileType(), getEnteredName()))) {
            return true;
        }

        showError(R.string.exportFile_errorFileExists);
        return false;
    }

    /**
     * Reads through getDialog(), so it works only once the dialog exists. fillNameField uses
     * findNameField on the inflated view instead.
     */
    private EditText getNameField() {
        return  (EditText) getDialog().findViewById(R.id.renameFileDialog_nameField);
    }

    private EditText findNameField(View dialogView){
        return (EditText)dialogView.findViewById(R.id.renameFileDialog_nameField);
    }

    /**
     * Falls back to Text when the argument is absent.
     */
    private ExportSettings.ExportFileType getFileType() {
        return  ExportSettings.ExportFileType.valueOf(
                getArguments().getString("fileType", ExportSettings.ExportFileType.Text.name()));
    }

    private String getEnteredName() {
        return getNameField().getText().toString().trim();
    }

    private String getOriginalName() {
        return getArguments().getString("originalFileName", "");
    }

    /**
     * An unchanged name short-circuits to false without touching the store, so nothing is
     * reported.
     */
    private boolean renameFile() {
        return (!getEnteredName().equals(getOriginalName())) &&
                (appComponent.getDataStore().renameExport(getFileType(), getOriginalName(), getEnteredName()));
    }

    @Override
    protected int getDefaultFocusId() {
        return R.id.renameFileDialog_nameField;
    }

    /**
     * Selects the name up to the last dot. For notes.txt the suffix .txt has length 4, so 0 to 5
     * selects notes. For archive.tar.gz only .gz is left out, and without a dot the whole name is
     * selected.
     */
    private void fillNameField(View dialogView) {
        String fileName = getOriginalName();

        EditText nameField = findNameField(dialogView);
        nameField.setText(fileName);
        int index = fileName.lastIndexOf(".");
        if (index != -1) {
            int exportLength = fileName.substring(index).length();
            nameField.setSelection(0, fileName.length() - exportLength);
        } else {
            nameField.setSelection(0, fileName.length());
        }
    }

    private void showError(int resourceId) {
        getNameField().setError(getString(resourceId));
        getNameField().requestFocus();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // instanceof is false for a null target, so no separate null check is needed; the target
        // fragment wins over the activity.
        if (getTargetFragment() instanceof RenameListener) {
            listener = (RenameListener) getTargetFragment();
        } else if (activity instanceof RenameListener) {
            listener = (RenameListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_rename_file, null);

        // Filled only on a fresh start, so restored text and selection aren't overwritten.
        if (savedInstanceState == null) {
            fillNameField(dialogView);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_renameExport);
        builder.setView(dialogView);
        // Null listeners here; the real handlers are set on show, so a click doesn't dismiss
        // automatically.
        builder.setPositiveButton(R.string.button_rename, null);
        builder.setNegativeButton(R.string.button_cancel, null);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                if (isAdded()) {
                    View saveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    View cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                    saveButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Clicks are ignored while isActivityLockable() is true.
                            if(!isActivityLockable() && validate()) {
                                ViewHelper.hideKeyboardFromView(getActivity(), getNameField());
                                if(renameFile()) {
                                    if (listener != null) {
                                        listener.onRenamed(getEnteredName());
                                    }

                                    ToastUtils.showShortToast(getActivity(), R.string.exportFile_fileRenamed);
                                }
                                // Closes even when nothing was renamed; allowing state loss avoids
                                // a failure if state was already saved.
                                RenameFileDialog.this.dismissAllowingStateLoss();
                            }
                        }
                    });

                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if(!isActivityLockable()) {
                                ViewHelper.hideKeyboardFromView(getActivity(), getNameField());
                                RenameFileDialog.this.dismissAllowingStateLoss();
                            }
                        }
                    });

                    // Shows the keyboard after a 25 ms delay and checks isAdded again, since the
                    // fragment may be gone by then.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                ViewHelper.showKeyboardForView(getActivity(), getNameField());
                            }
                        }
                    }, 25);
                }
            }
        });

        return dialog;
    }
}
