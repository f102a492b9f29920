/*
 * Copies the temporary export or backup file to the document the user picked while a progress
 * dialog that no key can close is shown, then shows the file's info dialog or an error. The copy
 * runs in a SaveTask kept in a static field, and the attached dialog is kept in another. This lets
 * a dialog recreated after rotation keep following a copy that the first dialog started. The
 * result is delivered by whichever comes last: the task finishing while a dialog is attached and
 * not paused, or onResume finding the task already finished.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;

import app.R;
import app.about.AppPreferences;
import app.backup.BackupFileInfo;
import app.backup.BackupManager;
import app.core.AppManager;
import app.export.ExportRecord;
import app.export.NoteExporter;
import backup.dialog.BackupInfoFragment;
import exportdialog.ExportedFileDialog;

/**
 * Progress dialog shown while the temporary export or backup file is copied to the document the
 * user picked in the system save dialog. newInstance is for the export file, createInstance for
 * the backup file. On success it shows the file's info dialog, otherwise an error message.
 */
public class SaveDialog extends BaseDialogFragment {

    /**
     * Static, like LoadingDialogFragment's, so the copy outlives a dialog recreated on rotation.
     */
    private static SaveTask activeTask;
    /**
     * Set in onAttach and cleared in onDetach, so a finished task reports only to a dialog that is
     * still attached.
     */
    private static SaveDialog activeInstance;

    public static SaveDialog newInstance(Uri uri) {
        return create(uri, false);
    }

    public static SaveDialog createInstance(Uri uri) {
        return create(uri, true);
    }

    /**
     * The backup flag decides which of the two sources SaveTask gets, and so which branch
     * doInBackground takes.
     */
    private static SaveDialog create(Uri uri, boolean backup) {
        SaveDialog dialog = new SaveDialog();
        Bundle args = new Bundle();
        args.putParcelable("uri", uri);
        args.putBoolean("isBackup", backup);
        dialog.setArguments(args);
        return dialog;
    }

    private Uri getUri() {
        return getArguments().getParcelable("uri");
    }

    private boolean isBackup() {
        return getArguments().getBoolean("isBackup", false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The task has no other way to reach a dialog rebuilt after a configuration change.
        activeInstance = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);

        // On recreation the saved state is non-null and the copy started by the earlier instance
        // keeps running, so no second copy is started.
        if (savedInstanceState == null) {
            if (isBackup()) {
                // Only the backup manager is given and the exporter is null, so doInBackground
                // calls copyToBackupDir. The export branch below does the reverse.
                activeTask = new SaveTask(appComponent.getNoteRepository(), null,
                        AppPreferences.getSelectedStorageBackupTempFileName(), getUri());
            } else {
                activeTask = new SaveTask(null, appComponent.getDataStore(),
                        AppPreferences.getSelectedStorageExportTempFileName(), getUri());
            }
            activeTask.execute();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.saving_file));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        // Consumes every key, so Back cannot close the dialog while the file is copied.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
        return progressDialog;
    }

    @Override
    public void onDetach() {
        activeInstance = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A copy that ended while the dialog was paused is reported here.
        if (activeTask != null && activeTask.getStatus() == AsyncTask.Status.FINISHED) {
            onSaved(activeTask);
        } else if (activeTask == null) {
            dismissAllowingStateLoss();
        }
    }

    private void onSaved(SaveTask task) {
        // Cleared first so that a later onResume cannot report the same task twice.
        activeTask = null;
        // Allows state loss because this can run after the activity has saved its state.
        dismissAllowingStateLoss();

        if (task.backupInfo != null) {
            BackupInfoFragment.newInstanceForSelectedStorage(task.backupInfo, task.uri)
                    .show(getFragmentManager(), "backupInfo");
        } else if (task.exportRecord != null) {
            ExportedFileDialog.newInstanceForSelectedStorage(task.exportRecord, task.uri)
                    .show(getFragmentManager(), "exportInfo");
        } else {
            // The task kept only one of the two sources, and the error text is read from that one.
            // A null message becomes an empty string.
            String message = task.backupManager != null ? task.backupManager.getMessage() : task.exporter.getErrorMessage();
            MessageDialogFragment.createInstance(getString(R.string.message_title_error), message == null ? "" : message)
                    .show(getFragmentManager(), "info");
        }
    }

    /**
     * Copies the file on a worker thread; the result goes to whichever dialog is attached.
     */
    private static class SaveTask extends AsyncTask<Void, Void, Void> {
        private final BackupManager backupManager;
        private final NoteExporter exporter;
        private final String fileName;
        private final Uri uri;
        private BackupFileInfo backupInfo;
        private ExportRecord exportRecord;

        SaveTask(BackupManager backupManager, NoteExporter exporter, String fileName, Uri uri) {
            this.backupManager = backupManager;
            this.exporter = exporter;
            this.fileName = fileName;
            this.uri = uri;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (backupManager != null) {
                backupInfo = backupManager.copyToBackupDir(fileName, uri);
            } else {
                exportRecord = exporter.importToRecord(fileName, uri);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // With no dialog attached, or with it paused, the result is left on the finished task
            // until onResume picks it up.
            if (activeInstance != null && !activeInstance.isPaused()) {
                activeInstance.onSaved(this);
            }
        }
    }
}
