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
 * Asks whether to save the password with a backup. Which target the backup goes to is fixed by the
 * factory method used to create the dialog.
 */
public class BackupOptionsDialogFragment extends BaseBackupDialogFragment {

    public interface Callbacks {
        void onBackupToDefault(boolean isSavePasswordChecked);
        void onBackupToFile(String fileName, boolean isSavePasswordChecked);

        void onBackupToUri(Uri fileUri, boolean isSavePasswordChecked);
    }

    private Callbacks listener;

    public static BackupOptionsDialogFragment newInstance(String fileName) {
        BackupOptionsDialogFragment fragment = new BackupOptionsDialogFragment();
        BaseBackupDialogFragment.initWithFileName(fragment, fileName);
        return fragment;
    }

    public static BackupOptionsDialogFragment newInstanceWithUri(Uri fileUri, String fileName) {
        BackupOptionsDialogFragment fragment = new BackupOptionsDialogFragment();
        BaseBackupDialogFragment.initWithUriAndFileName(fragment, fileUri, fileName);
        return fragment;
    }

    public static BackupOptionsDialogFragment newInstanceForFile(String filePath) {
        BackupOptionsDialogFragment fragment = new BackupOptionsDialogFragment();
        BaseBackupDialogFragment.initForFile(fragment, filePath);
        return fragment;
    }

    private boolean isOptionChecked() {
        return ((CheckBox) dialogView.findViewById(R.id.etSavePassword)).isChecked();
    }

    @Override
    int getLayoutResId() {
        return R.layout.backup_options_dialog;
    }

    @Override
    int getTitleResId() {
        return R.string.options_dialog_title;
    }

    /**
     * Does nothing if no listener is attached. A URI backup with no stored URI falls back to the
     * default location. A file backup with no file name is dropped without any callback.
     */
    @Override
    void confirm() {
        if (listener != null) {
            if (isUriBackup()) {
                Uri backupUri = getUri();
                if (backupUri != null) {
                    listener.onBackupToUri(backupUri, isOptionChecked());
                } else {
                    listener.onBackupToDefault(isOptionChecked());
                }
            } else {
                String fileName = getFileName();
                if (fileName != null) {
                    listener.onBackupToFile(fileName, isOptionChecked());
                }
            }
        }
    }

    @Override
    void setupViews() {
        super.setupViews();
        // The view is cast to CheckBox but held as TextView, since only its label is set here.
        TextView rbSavePassword = (CheckBox) dialogView.findViewById(R.id.etSavePassword);
        String message = String.format("%s\n%s",
                getString(R.string.options_dialog_optional_hint),
                getString(R.string.secure_option_unsafe, getString(R.string.option_save_password)));
        SpannableString finalMessage = new SpannableString(message);
        // The span starts at the hint's length, so it covers the newline and the warning line and
        // leaves the hint at full size. For a 20-character hint, characters 20 to the end are
        // drawn at 75%.
        finalMessage.setSpan(new RelativeSizeSpan(0.75f), getString(R.string.options_dialog_optional_hint).length(),
                finalMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        rbSavePassword.setText(finalMessage);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the host activity does not implement Callbacks, listener stays null and confirm()
        // never calls back.
        if (activity instanceof Callbacks) {
            listener = (Callbacks) activity;
        }
    }
}
