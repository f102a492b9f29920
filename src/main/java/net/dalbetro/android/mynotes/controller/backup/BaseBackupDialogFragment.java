/*
 * Shows a two-button dialog about one backup file and calls the subclass's onConfirm when the
 * positive button is tapped. Subclasses supply the layout, title and positive label, and choose
 * the file through one of three static argument helpers before the dialog is shown. Those
 * arguments pick the path fillInfo takes. A selected-storage dialog shows the name it was given
 * and a date parsed from that name. A legacy-storage dialog shows the name and a date looked up in
 * the note repository. The static skipDismiss flag is shared by every subclass and decides in
 * onStart whether a selected-storage dialog with a URI stays open.
 */
package net.dalbetro.android.mynotes.controller.backup;

import app.about.NoteFormatter;
import app.backup.BackupFileInfo;
import app.backup.BackupHelper;
import app.core.DateFormatStyle;
import app.ui.BaseDialogFragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.dalbetro.android.mynotes.R;

import java.util.Calendar;

/**
 * Base class for backup-related dialogs.
 */
public abstract class BaseBackupDialogFragment extends BaseDialogFragment {

    /**
     * Inflated in onCreateDialog before fillInfo runs, because fillInfo looks up all of its rows
     * in this view.
     */
    View dialogView;
    /**
     * This flag is static, so one value covers every instance and subclass in the process. It is
     * set to true only by putSelectedStorageArguments and is never cleared in this class.
     */
    private static boolean skipDismiss = false;

    // A dialog for a selected storage URI is dropped unless such a dialog was created in this process
    private void dismissIfAllowed() {
        if (getSelectedStorageFileUri() != null && !skipDismiss) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * The layout must contain the created-from and created-date label, text and row views, because
     * fillInfo casts and uses them without null checks.
     */
    abstract int getLayoutId();

    /**
     * Assumes arguments were set; unlike isCreatedForSelectedStorage, this throws if getArguments
     * is null.
     */
    String getLegacyStorageFileName() {
        return getArguments().getString("legacyStorageBackupFileName");
    }

    /**
     * Default positive label; subclasses override it to suit their action.
     */
    int getPositiveButtonText() {
        return R.string.backup;
    }

    /**
     * A legacy dialog stores no URI, so getSelectedStorageFileUri returns null and onStart never
     * dismisses it.
     */
    static void putLegacyStorageArguments(BaseBackupDialogFragment fragment, String fileName) {
        Bundle args = new Bundle();
        args.putBoolean("isCreatedForSelectedStorage", false);
        args.putString("legacyStorageBackupFileName", fileName);
        fragment.setArguments(args);
    }

    /**
     * The static flag is set before the fragment is shown, so its own onStart check and the check
     * of every later selected-storage dialog in this process skip the dismissal. The name is
     * optional; when it is null the key is left out and fillInfo hides the name row.
     */
    static void putSelectedStorageArguments(BaseBackupDialogFragment fragment, Uri fileUri, String fileName) {
        skipDismiss = true;

        Bundle args = new Bundle();
        args.putBoolean("isCreatedForSelectedStorage", true);
        args.putParcelable("selectedStorageBackupFileUri", fileUri);

        if (fileName != null) {
            args.putString("selectedStorageBackupFileName", fileName);
        }

        fragment.setArguments(args);
    }

    /**
     * Marks the dialog as selected-storage but stores no URI, so dismissIfAllowed never dismisses
     * it whatever skipDismiss holds.
     */
    static void putSelectedNameArguments(BaseBackupDialogFragment fragment, String fileName) {
        Bundle args = new Bundle();
        args.putBoolean("isCreatedForSelectedStorage", true);
        args.putString("selectedStorageBackupFileName", fileName);
        fragment.setArguments(args);
    }

    String getSelectedStorageFileName() {
        return getArguments().getString("selectedStorageBackupFileName");
    }

    /**
     * Returns null for arguments built by putLegacyStorageArguments or putSelectedNameArguments.
     */
    Uri getSelectedStorageFileUri() {
        return (Uri) getArguments().getParcelable("selectedStorageBackupFileUri");
    }

    abstract int getTitleResId();

    /**
     * Tolerates missing arguments by returning false, which sends fillInfo down the legacy path.
     */
    boolean isCreatedForSelectedStorage() {
        Bundle args = getArguments();
        return args != null && args.getBoolean("isCreatedForSelectedStorage", false);
    }

    abstract void onConfirm();

    /**
     * Fills the name and created-date rows. In selected-storage mode the date appears only when
     * BackupHelper.isBkpFile accepts the name and parseBackupDate returns a date, and any row
     * still empty is hidden. In legacy mode both texts are set only when the repository returns
     * info, and rows are never hidden.
     */
    void fillInfo() {
        TextView createdDateLabel = (TextView) dialogView.findViewById(R.id.backup_created_date_label);
        TextView createdFromLabel = (TextView) dialogView.findViewById(R.id.backup_created_from_label);
        TextView createdFromText = (TextView) dialogView.findViewById(R.id.backup_created_from_text);
        TextView createdDateText = (TextView) dialogView.findViewById(R.id.backup_created_date_text);

        LinearLayout createdFromRow = (LinearLayout) dialogView.findViewById(R.id.backup_created_from_row);
        LinearLayout createdDateRow = (LinearLayout) dialogView.findViewById(R.id.backup_created_date_row);

        // Labels get a trailing colon, so a name string "Name" shows as "Name:".
        createdFromLabel.setText(String.format("%s:", getString(R.string.name)));
        createdDateLabel.setText(String.format("%s:", getString(R.string.date_created)));

        if (isCreatedForSelectedStorage()) {
            String fileName = getSelectedStorageFileName();

            if (fileName != null) {
                createdFromText.setText(fileName);

                boolean isBkpFile = BackupHelper.isBkpFile(fileName);

                if (isBkpFile) {
                    Calendar date = BackupHelper.parseBackupDate(fileName);

                    if (date != null) {
                        String dateStr = NoteFormatter.formatDateTime(DateFormatStyle.Long, date);
                        createdDateText.setText(dateStr);
                    }
                }
            }

            // The texts start empty in the inflated layout, so this hides the row when no name
            // argument was given. For example, a name that isBkpFile rejects keeps the name row
            // but loses the date row.
            if (TextUtils.isEmpty(createdFromText.getText())) {
                createdFromRow.setVisibility(View.GONE);
            }

            if (TextUtils.isEmpty(createdDateText.getText())) {
                createdDateRow.setVisibility(View.GONE);
            }
        } else {
            String fileName = getLegacyStorageFileName();

            if (fileName != null) {
                // The legacy path asks the repository for the file's info; a null result leaves
                // both texts as inflated.
                BackupFileInfo info = appComponent.getNoteRepository()
                        .getBackupInfo(fileName);

                if (info != null) {
                    String dateCreatedStr = NoteFormatter.formatDateTime(DateFormatStyle.Long, info.getDate());

                    createdFromText.setText(fileName);
                    createdDateText.setText(dateCreatedStr);
                }
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        dialogView = inflater.inflate(getLayoutId(), null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getTitleResId());
        builder.setView(dialogView);
        builder.setNegativeButton(R.string.cancel, null);
        // The real click handler is installed in onShow. Replacing the button's listener there
        // means a tap closes the dialog only through the dismiss call below.
        builder.setPositiveButton(getPositiveButtonText(), null);

        // Safe to run before create because fillInfo reads only dialogView, which was inflated
        // above.
        fillInfo();

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton only returns the button once the dialog has been shown, which is why
                // this runs in the show listener.
                Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // While isActivityLockable returns true, the tap does nothing and the
                        // dialog stays open. Otherwise the dialog is dismissed first and then the
                        // subclass acts.
                        if (!isActivityLockable()) {
                            dismiss();
                            onConfirm();
                        }
                    }
                });
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes only the menu key; other keys, including back, keep their default
                // handling.
                return keyCode == KeyEvent.KEYCODE_MENU;
            }
        });

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isCreatedForSelectedStorage()) {
            dismissIfAllowed();
        }
    }
}
