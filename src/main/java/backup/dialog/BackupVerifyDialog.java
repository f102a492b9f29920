/*
 * Shows a progress dialog while a backup file is checked in the background, then opens
 * PreviewBackupActivity on success or an error message on failure. The file is given either as a
 * legacy file name or as a selected content URI. The static BackupCheckTask reaches the live
 * fragment only through the static instance field, which onAttach sets and onDetach clears, so a
 * recreated fragment picks up the task that is already running. Progress arrives through the
 * ProgressListener callback, and ShowListener with ButtonClickListener wire the cancel button to
 * the repository.
 */
package backup.dialog;

import app.about.AppPreferences;
import app.backup.BackupManager;
import app.ui.BaseDialogFragment;
import app.ui.MessageDialogFragment;
import app.util.StorageUtils2;
import app.util.ThreadUtils2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Button;

import java.text.NumberFormat;

import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.backup.PreviewBackupActivity;

public class BackupVerifyDialog extends BaseDialogFragment implements BackupManager.ProgressListener {

    /**
     * Shared with the static task so it can reach whichever fragment is currently attached; null
     * between onDetach and the next onAttach.
     */
    private static BackupVerifyDialog instance;

    /**
     * Static so the task outlives fragment recreation; onResume reads its status and stored result
     * after the fragment comes back.
     */
    private static BackupCheckTask verifyTask;

    /**
     * Mirrors the cancel button's enabled state so it can be saved in onSaveInstanceState and
     * reapplied by ShowListener when the dialog is shown again.
     */
    boolean cancelButtonEnabled;

    /**
     * The arguments carry the mode flag and the file name, so getSelectedFileUri returns null for
     * a dialog built here.
     */
    public static BackupVerifyDialog newForLegacyFile(String fileName) {
        BackupVerifyDialog dialog = new BackupVerifyDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isCreatedForSelectedStorage", false);
        bundle.putString("legacyStorageBackupFileName", fileName);
        dialog.setArguments(bundle);
        return dialog;
    }

    public static BackupVerifyDialog newForSelectedFile(Uri fileUri) {
        BackupVerifyDialog dialog = new BackupVerifyDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isCreatedForSelectedStorage", true);
        bundle.putParcelable("selectedStorageBackupFileUri", fileUri);
        dialog.setArguments(bundle);
        return dialog;
    }

    private String getLegacyFileName() {
        return getArguments().getString("legacyStorageBackupFileName");
    }

    private Uri getSelectedFileUri() {
        return getArguments().getParcelable("selectedStorageBackupFileUri");
    }

    /**
     * False when no arguments are set, so a fragment without arguments is handled as the
     * legacy-file case.
     */
    private boolean isCreatedForSelectedStorage() {
        Bundle args = getArguments();
        return args != null && args.getBoolean("isCreatedForSelectedStorage", false);
    }

    /**
     * The flag is changed only when getButton finds the button, so a call that finds no button
     * leaves both the button and the saved flag as they were.
     */
    final void setCancelButtonEnabled(ProgressDialog dialog, boolean enabled) {
        Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (cancelButton != null) {
            cancelButtonEnabled = enabled;
            cancelButton.setEnabled(enabled);
        }
    }

    /**
     * Posts the work to a Handler on the calling thread's looper. If the runnable runs while the
     * fragment is paused, nothing happens and the dialog stays, which leaves onResume to call this
     * again with the task's stored result.
     */
    public void onVerified(final boolean succeeded) {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                if (!paused) {
                    if (succeeded) {
                        AppPreferences.resetBackupNavigation();
                        Intent intent = new Intent(getActivity(), PreviewBackupActivity.class);
                        intent.putExtra("IsBackupActivity", true);
                        // The preview screen receives either the URI's display name or the legacy
                        // file name, matching the source that was checked.
                        if (isCreatedForSelectedStorage()) {
                            intent.putExtra("IsCreatedForSelectedStorage", true);
                            Uri uri = getSelectedFileUri();
                            if (uri != null)
                                intent.putExtra("SelectedStorageBackupFileName", StorageUtils2.getDisplayName(getActivity(), uri));
                        } else
                            intent.putExtra("LegacyStorageBackupFileName", getLegacyFileName());
                        startActivity(intent);
                    } else {
                        // A failure that the repository reports as cancelled shows no error
                        // dialog, only the dismiss below.
                        if (!appComponent.getNoteRepository().isCancelled()) {
                            MessageDialogFragment dialogFragment = MessageDialogFragment
                                    .createInstance(getString(R.string.title_error),
                                            appComponent.getNoteRepository().getMessage());
                            dialogFragment.show(getFragmentManager(), "info");
                        }
                    }
                    // Runs after either outcome, so the dialog closes once the result has been
                    // handled.
                    dismiss();
                }
            }
        });
    }

    @Override
    public void onProgress(final int progress) {
        // Progress may be reported off the main thread, so the dialog is updated on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                ProgressDialog dialog = (ProgressDialog) getDialog();
                if (dialog != null) {
                    // Selected-storage dialogs start indeterminate with no percent text. The first
                    // report switches to a determinate bar, turns the percent text on and enables
                    // cancel. Example: progress 40 against max 100 shows 40%.
                    if (dialog.isIndeterminate()) {
                        dialog.setIndeterminate(false);
                        dialog.setProgressPercentFormat(NumberFormat.getPercentInstance());
                        setCancelButtonEnabled(dialog, true);
                    }
                    dialog.setProgress(progress);
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        instance = this;

        // Registers as the repository's progress listener so onProgress receives updates for the
        // running check.
        appComponent.getNoteRepository().setListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Together with the key listener in onCreateDialog, this keeps back presses and outside
        // touches from closing the dialog.
        setCancelable(false);

        // A task starts only on a first creation. After recreation the static task is still
        // running or already finished, so only the cancel flag is restored.
        if (savedInstanceState == null) {
            if (isCreatedForSelectedStorage()) {
                Uri uri = getSelectedFileUri();
                if (uri != null) {
                    verifyTask = new BackupCheckTask(appComponent.getNoteRepository(), uri);
                    verifyTask.execute();
                }
                // For a URI, cancel stays off until the first progress report enables it in
                // onProgress; a legacy file can be cancelled at once.
                cancelButtonEnabled = false;
            } else {
                String fileName = getLegacyFileName();
                if (fileName != null) {
                    verifyTask = new BackupCheckTask(appComponent.getNoteRepository(), fileName);
                    verifyTask.execute();
                }
                cancelButtonEnabled = true;
            }
        } else {
            cancelButtonEnabled = savedInstanceState.getBoolean("cancelButtonEnabled", true);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.backup_for_compatibility_check));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Null hides the current/max count text, leaving at most the percentage.
        dialog.setProgressNumberFormat(null);
        dialog.setMax(100);
        dialog.setCancelable(false);
        if (isCreatedForSelectedStorage()) {
            dialog.setIndeterminate(true);
            dialog.setProgressPercentFormat(null);
        } else
            dialog.setIndeterminate(false);
        // The listener is null here; ShowListener installs the real click handler on the button
        // once the dialog is shown.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), (DialogInterface.OnClickListener) null);
        dialog.setOnShowListener(new ShowListener(this, dialog));
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consuming every key, back included, keeps the dialog open until the check ends.
                return true;
            }
        });
        return dialog;
    }

    @Override
    public void onDetach() {
        // Cleared here so the task stops delivering results to this fragment and the repository
        // stops reporting progress to it.
        instance = null;

        appComponent.getNoteRepository().setListener(null);

        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Delivers a result that arrived while the fragment was paused. With no task at all
        // nothing will ever report, so the dialog closes.
        if (verifyTask != null && verifyTask.getStatus().equals(AsyncTask.Status.FINISHED))
            onVerified(verifyTask.getResult());
        else if (verifyTask == null)
            dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("cancelButtonEnabled", cancelButtonEnabled);
    }

    /**
     * Static so it holds no reference to the fragment; it keeps only the BackupManager and the
     * source to check.
     */
    private static class BackupCheckTask extends AsyncTask<Void, Void, Boolean> {

        private final BackupManager backupManager;
        private String fileName;
        private Uri fileUri = null;

        private boolean succeeded;

        BackupCheckTask(BackupManager backupManager, Uri fileUri) {
            this.backupManager = backupManager;
            this.fileUri = fileUri;
        }

        BackupCheckTask(BackupManager backupManager, String fileName) {
            this.backupManager = backupManager;
            this.fileName = fileName;
        }

        protected Boolean runCheck(Void... arg) {
            // The check runs inside ThreadUtils2.runTaskWithMinDuration with 1000 as its duration
            // argument. A non-null URI takes precedence over the file name.
            return ThreadUtils2.runTaskWithMinDuration(new ThreadUtils2.BooleanTask() {
                @Override
                public Boolean run() {
                    if (fileUri != null)
                        return backupManager.restoreFromUri(fileUri);
                    else
                        return backupManager.restoreFromAppStorage(fileName);
                }
            }, 1000);
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            return runCheck(args);
        }

        public boolean getResult() {
            return succeeded;
        }

        /**
         * Stores the result first so that onResume can read it when no unpaused fragment is
         * attached to receive it now.
         */
        protected void onResult(Boolean result) {
            succeeded = result;
            if (instance != null && !instance.isPaused())
                instance.onVerified(result);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onResult(result);
        }
    }
}
