/*
 * Shows a confirmation dialog for restoring a backup, with a checkbox whose state is passed on as
 * the replace-existing flag. The factory methods use base-class helpers to store in the arguments
 * where the backup lives. onConfirm reads them back and picks one of the Callbacks methods, so the
 * same dialog serves a chosen URI, a default location and a file name. The listener is the host
 * activity, set in onAttach.
 */
package net.dalbetro.android.mynotes.controller.backup;

import net.dalbetro.android.mynotes.R;

import android.app.Activity;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Confirms restoring a backup, with the option to replace notes that exist already. Which backup
 * is restored is fixed by the factory method used to create the dialog.
 */
public class BackupOptionsDialogFragment extends BaseBackupDialogFragment {

    /**
     * Implemented by the host activity. At most one of these methods is called per confirmation.
     */
    public interface Callbacks {
        void onBackupToDefault(boolean replaceExisting);
        void onBackupToFile(String fileName, boolean replaceExisting);

        void onBackupToUri(Uri fileUri, boolean replaceExisting);
    }

    private Callbacks listener;

    public static BackupOptionsDialogFragment newInstance(String fileName) {
        BackupOptionsDialogFragment fragment = new BackupOptionsDialogFragment();
        BaseBackupDialogFragment.putLegacyStorageArguments(fragment, fileName);
        return fragment;
    }

    public static BackupOptionsDialogFragment newInstanceWithUri(Uri fileUri, String fileName) {
        BackupOptionsDialogFragment fragment = new BackupOptionsDialogFragment();
        BaseBackupDialogFragment.putSelectedStorageArguments(fragment, fileUri, fileName);
        return fragment;
    }

    public static BackupOptionsDialogFragment newInstanceForFile(String filePath) {
        BackupOptionsDialogFragment fragment = new BackupOptionsDialogFragment();
        BaseBackupDialogFragment.putSelectedNameArguments(fragment, filePath);
        return fragment;
    }

    /**
     * Looks the checkbox up in dialogView, so it gives a value only once dialogView holds the
     * inflated layout.
     */
    private boolean isOptionChecked() {
        return ((CheckBox) dialogView.findViewById(R.id.etSavePassword)).isChecked();
    }

    @Override
    int getLayoutId() {
        return R.layout.backup_options_dialog;
    }

    @Override
    int getPositiveButtonText() {
        return R.string.restore;
    }

    @Override
    int getTitleResId() {
        return R.string.options_dialog_title;
    }

    @Override
    void onConfirm() {
        if (listener != null) {
            // Selected-storage arguments fall back to the default location when no URI was stored.
            // Legacy arguments with no file name produce no callback at all.
            if (isCreatedForSelectedStorage()) {
                Uri backupUri = getSelectedStorageFileUri();
                if (backupUri != null) {
                    listener.onBackupToUri(backupUri, isOptionChecked());
                } else {
                    listener.onBackupToDefault(isOptionChecked());
                }
            } else {
                String fileName = getLegacyStorageFileName();
                if (fileName != null) {
                    listener.onBackupToFile(fileName, isOptionChecked());
                }
            }
        }
    }

    @Override
    void fillInfo() {
        super.fillInfo();
        // The label is built as two lines, the optional hint and then the replace hint. Everything
        // from the end of the first hint onward is drawn at 75% size. For example, a 10-character
        // first hint puts the span over index 10 to the end, which covers the newline and the
        // whole second line.
        TextView rbReplaceExisting = (CheckBox) dialogView.findViewById(R.id.etSavePassword);
        String message = String.format("%s\n%s",
                getString(R.string.options_dialog_optional_hint),
                getString(R.string.option_replace_existing_hint));
        SpannableString finalMessage = new SpannableString(message);
        finalMessage.setSpan(new RelativeSizeSpan(0.75f), getString(R.string.options_dialog_optional_hint).length(),
                finalMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        rbReplaceExisting.setText(finalMessage);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the host does not implement Callbacks, listener stays null and confirming does
        // nothing.
        if (activity instanceof Callbacks) {
            listener = (Callbacks) activity;
        }
    }
}
