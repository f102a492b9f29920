/*
 * Runs a data restore in the background behind a progress dialog that offers no way to stop it,
 * then shows a short toast on success or an error message on failure and dismisses itself. The
 * source is a legacy file name, a selected content URI, or neither, in which case the repository's
 * default restore runs; each case can either replace or keep existing data. As in the verify
 * dialog, the static RestoreTask reaches the attached fragment only through the static instance
 * field. onResume delivers a result that finished while the fragment was paused.
 */
package backup.dialog;

import app.backup.BackupManager;
import app.ui.BaseDialogFragment;
import app.ui.MessageDialogFragment;
import app.util.ThreadUtils;
import app.util.ThreadUtils2;
import app.util.ToastUtils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;

import java.text.NumberFormat;

import net.dalbetro.android.mynotes.R;

public class RestoreProgressDialog extends BaseDialogFragment implements BackupManager.ProgressListener {

    /**
     * Set in onAttach and cleared in onDetach; the task checks it before reporting a result.
     */
    private static RestoreProgressDialog instance;
    private static RestoreTask restoreTask;

    public static RestoreProgressDialog newForLegacyFile(String fileName, boolean replaceExisting) {
        RestoreProgressDialog dialog = new RestoreProgressDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isCreatedForSelectedStorage", false);
        bundle.putString("legacyStorageBackupFileName", fileName);
        bundle.putBoolean("replaceExistingData", replaceExisting);
        dialog.setArguments(bundle);
        return dialog;
    }

    public static RestoreProgressDialog newForSelectedFile(Uri fileUri, boolean replaceExisting) {
        RestoreProgressDialog dialog = new RestoreProgressDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isCreatedForSelectedStorage", true);
        bundle.putParcelable("selectedStorageBackupFileUri", fileUri);
        bundle.putBoolean("replaceExistingData", replaceExisting);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Marked as selected storage but given no URI, so onCreate builds a task without a source and
     * the default restore runs.
     */
    public static RestoreProgressDialog newForReplaceOnly(boolean replaceExisting) {
        RestoreProgressDialog dialog = new RestoreProgressDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isCreatedForSelectedStorage", true);
        bundle.putBoolean("replaceExistingData", replaceExisting);
        dialog.setArguments(bundle);
        return dialog;
    }

    private String getLegacyFileName() {
        return getArguments().getString("legacyStorageBackupFileName");
    }

    /**
     * Returns false when the key is missing.
     */
    private boolean shouldReplaceExistingData() {
        return getArguments().getBoolean("replaceExistingData");
    }

    private Uri getSelectedFileUri() {
        return getArguments().getParcelable("selectedStorageBackupFileUri");
    }

    private boolean isCreatedForSelectedStorage() {
        Bundle args = getArguments();
        return args != null && args.getBoolean("isCreatedForSelectedStorage", false);
    }

    /**
     * Called by the task when it finishes, or by onResume for a result stored while paused; the
     * error text is the repository's current message.
     */
    public void onRestoreFinished(boolean succeeded) {
        if (succeeded)
            ToastUtils.showShortToast(getActivity(), getActivity().getString(R.string.import_completed));
        else {
            MessageDialogFragment dialogFragment = MessageDialogFragment
                    .createInstance(getString(R.string.title_error), appComponent.getNoteRepository().getMessage());
            dialogFragment.show(getFragmentManager(), "info");
        }
        dismiss();
    }

    @Override
    public void onProgress(final int progress) {
        // Hops to the UI thread because reports may come from the background restore. The first
        // report turns an indeterminate bar into a percentage, for example progress 75 of max 100
        // shows 75%.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                ProgressDialog dialog = (ProgressDialog) getDialog();
                if (dialog != null) {
                    if (dialog.isIndeterminate()) {
                        dialog.setIndeterminate(false);
                        dialog.setProgressPercentFormat(NumberFormat.getPercentInstance());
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

        appComponent.getNoteRepository().setListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no cancel button and every key consumed in onCreateDialog, the restore cannot be
        // interrupted from the dialog.
        setCancelable(false);

        // Only a first creation starts a task; a recreated fragment reuses the static one.
        if (savedInstanceState == null) {
            if (isCreatedForSelectedStorage()) {
                Uri uri = getSelectedFileUri();
                // With no URI, the source-less constructor is used, which leads to restoreDefault.
                if (uri != null)
                    restoreTask = new RestoreTask(appComponent.getNoteRepository(), uri, shouldReplaceExistingData());
                else
                    restoreTask = new RestoreTask(appComponent.getNoteRepository(), shouldReplaceExistingData());
                restoreTask.execute();
            } else {
                String fileName = getLegacyFileName();
                // With no legacy file name, no task is started here.
                if (fileName != null) {
                    restoreTask = new RestoreTask(appComponent.getNoteRepository(), fileName, shouldReplaceExistingData());
                    restoreTask.execute();
                }
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.restore_data));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Hides the count text, so at most the percentage appears.
        dialog.setProgressNumberFormat(null);
        dialog.setMax(100);
        dialog.setCancelable(false);
        // Selected-storage restores show an indeterminate bar without percent text until
        // onProgress handles the first report.
        if (isCreatedForSelectedStorage()) {
            dialog.setIndeterminate(true);
            dialog.setProgressPercentFormat(null);
        } else
            dialog.setIndeterminate(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
        return dialog;
    }

    @Override
    public void onDetach() {
        // Clears the static field and stops the repository's progress reports before the fragment
        // is detached.
        instance = null;

        appComponent.getNoteRepository().setListener(null);

        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A task that finished while paused has its stored result shown now; with no task, nothing
        // will report, so the dialog closes.
        if (restoreTask != null && restoreTask.getStatus().equals(AsyncTask.Status.FINISHED))
            onRestoreFinished(restoreTask.getResult());
        else if (restoreTask == null)
            dismiss();
    }

    /**
     * Holds no fragment reference; the source fields decide which BackupManager call runs.
     */
    private static class RestoreTask extends AsyncTask<Void, Void, Boolean> {

        private final BackupManager backupManager;
        private String fileName = null;
        private Uri fileUri = null;
        private final boolean replaceExisting;

        private boolean succeeded;

        RestoreTask(BackupManager backupManager, Uri fileUri, boolean replaceExisting) {
            this.backupManager = backupManager;
            this.fileUri = fileUri;
            this.replaceExisting = replaceExisting;
        }

        RestoreTask(BackupManager backupManager, String fileName, boolean replaceExisting) {
            this.backupManager = backupManager;
            this.fileName = fileName;
            this.replaceExisting = replaceExisting;
        }

        RestoreTask(BackupManager backupManager, boolean replaceExisting) {
            this.backupManager = backupManager;
            this.replaceExisting = replaceExisting;
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            return runRestore(args);
        }

        protected Boolean runRestore(Void... arg) {
            return ThreadUtils2.runTaskWithMinDuration(new ThreadUtils2.BooleanTask() {
                @Override
                public Boolean run() {
                    boolean restored = false;
                    // Precedence is URI, then file name, then the default restore.
                    if (fileUri != null)
                        restored = backupManager.importFromUri(fileUri, replaceExisting);
                    else if (fileName != null)
                        restored = backupManager.restoreFromPath(fileName, replaceExisting);
                    else
                        restored = backupManager.restoreDefault(replaceExisting);
                    // A successful restore waits through ThreadUtils.sleep(250) before returning.
                    // The whole call runs inside runTaskWithMinDuration with 1000 as its duration
                    // argument.
                    if (restored)
                        ThreadUtils.sleep(250);
                    return restored;
                }
            }, 1000);
        }

        boolean getResult() {
            return succeeded;
        }

        /**
         * The result is kept so that onResume can show it when no unpaused fragment is attached at
         * this moment.
         */
        protected void onResult(Boolean result) {
            succeeded = result;
            if (instance != null && !instance.isPaused()) {
                instance.onRestoreFinished(result);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onResult(result);
        }
    }
}
