/*
 * Runs a backup on an AsyncTask behind a progress dialog the user cannot dismiss, and reacts to
 * the outcome. The task and the attached fragment sit in static fields. The task starts once, in
 * onCreate without saved state, and lives on across fragment recreation. onPostExecute passes the
 * result to the current instance unless it is paused, and otherwise onResume picks up the finished
 * result. While attached, the fragment is the note repository's progress listener. On success it
 * either records the file name and calls the callback (selected-storage mode) or opens
 * BackupInfoFragment. A failure shows the repository's message unless the run was cancelled.
 */
package backup.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import app.about.AppPreferences;
import app.backup.BackupManager;
import app.ui.BaseDialogFragment;
import app.ui.MessageDialogFragment;
import app.util.ThreadUtils;

public class BackupProgressFragment
extends BaseDialogFragment
implements BackupManager.ProgressListener {
    private static final String ARG_IS_CREATED_FOR_SELECTED_STORAGE = "isCreatedForSelectedStorage";
    private static final String KEY_CANCEL_BUTTON_ENABLED = "cancelButtonEnabled";
    /**
     * Set in onAttach and cleared in onDetach; the background task reaches the live fragment only
     * through this field.
     */
    private static BackupProgressFragment instance;
    private static BackupAsyncTask loadingTask;
    private Callback callback;
    /**
     * Saved in onSaveInstanceState, so a cancel that is already under way keeps its button
     * disabled after recreation.
     */
    boolean cancelEnabled = true;

    /**
     * A non-null name means success. A null name with a cancelled repository is treated as a user
     * cancel and closes the dialog without any message. Every path ends by dismissing the dialog.
     */
    private void handleResult(String fileName) {
        if (fileName != null) {
            if (this.isForSelectedStorage()) {
                AppPreferences.setSelectedStorageBackupTempFileName(fileName);
                Callback callback = this.callback;
                if (callback != null) {
                    callback.onBackupSuccess();
                }
            } else {
                BackupInfoFragment.newInstance(fileName, true).show(this.getFragmentManager(), "backupInfo");
            }
        } else if (!appComponent.getNoteRepository().isCancelled()) {
            MessageDialogFragment.createInstance(this.getString(2131755205), appComponent.getNoteRepository().getMessage()).show(this.getFragmentManager(), "info");
        }
        this.dismissAllowingStateLoss();
    }

    public static BackupProgressFragment newInstance() {
        return new BackupProgressFragment();
    }

    public static BackupProgressFragment newInstanceForSelectedStorage() {
        BackupProgressFragment backupProgressFragment = new BackupProgressFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_IS_CREATED_FOR_SELECTED_STORAGE, true);
        backupProgressFragment.setArguments(bundle);
        return backupProgressFragment;
    }

    private boolean isForSelectedStorage() {
        Bundle bundle = this.getArguments();
        return bundle != null && bundle.getBoolean(ARG_IS_CREATED_FOR_SELECTED_STORAGE, false);
    }

    final void setCancelButtonEnabled(ProgressDialog progressDialog, boolean enabled) {
        // Before the dialog has its buttons, nothing changes, not even cancelEnabled.
        View button = progressDialog.getButton(-2);
        if (button != null) {
            this.cancelEnabled = enabled;
            button.setEnabled(enabled);
        }
    }

    @Override
    public void onProgress(final int progress) {
        // Progress is marshalled onto the UI thread before touching the dialog, which may be null
        // when none exists yet or it is already gone.
        this.getActivity().runOnUiThread(new Runnable(){

            @Override
            public void run() {
                ProgressDialog progressDialog = (ProgressDialog)BackupProgressFragment.this.getDialog();
                if (progressDialog != null) {
                    progressDialog.setProgress(progress);
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A target fragment that implements Callback takes priority over the activity; with
        // neither, callback stays null and success only stores the file name.
        if (this.getTargetFragment() != null && this.getTargetFragment() instanceof Callback) {
            this.callback = (Callback)this.getTargetFragment();
        } else if (activity instanceof Callback) {
            this.callback = (Callback)activity;
        }
        instance = this;
        appComponent.getNoteRepository().setListener(this);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setCancelable(false);
        // A null bundle marks first creation. Starting the task only then means a recreated
        // fragment waits on the existing task instead of launching a second backup.
        if (bundle == null) {
            loadingTask = new BackupAsyncTask(appComponent.getNoteRepository(), this.isForSelectedStorage());
            loadingTask.execute(new Void[0]);
        } else {
            this.cancelEnabled = bundle.getBoolean(KEY_CANCEL_BUTTON_ENABLED, true);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        final ProgressDialog progressDialog = new ProgressDialog(this.getActivity());
        if (this.isForSelectedStorage()) {
            progressDialog.setMessage(this.getString(2131755511));
        } else {
            progressDialog.setMessage(this.getString(2131755550));
        }
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(1);
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);
        // The button is added with a null listener and rewired in onShow, so pressing it runs only
        // that handler rather than the dialog's default button handling.
        progressDialog.setButton(-2, (CharSequence)this.getString(2131755084), (DialogInterface.OnClickListener)null);
        progressDialog.setOnShowListener(new DialogInterface.OnShowListener(){

            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The button is set up only while the fragment is added, and the saved
                // cancelEnabled state is applied before the click listener is attached.
                if (BackupProgressFragment.this.isAdded()) {
                    View button = progressDialog.getButton(-2);
                    BackupProgressFragment backupProgressFragment = BackupProgressFragment.this;
                    backupProgressFragment.setCancelButtonEnabled(progressDialog, backupProgressFragment.cancelEnabled);
                    button.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View view) {
                            // The button is disabled before cancel() is called, so a second tap
                            // cannot send another cancel request.
                            BackupProgressFragment.this.setCancelButtonEnabled(progressDialog, false);
                            appComponent.getNoteRepository().cancel();
                        }
                    });
                }
            }

        });
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Every key event is consumed, the back key included, so the dialog cannot be
                // closed from the keyboard.
                return true;
            }
        });
        return progressDialog;
    }

    @Override
    public void onDetach() {
        // Clearing the static instance and the listener keeps the task and the repository from
        // calling into a detached fragment.
        instance = null;
        appComponent.getNoteRepository().setListener(null);
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        BackupAsyncTask backupAsyncTask = loadingTask;
        // A task that finished while this fragment was paused is handled here. With no task at all
        // there is nothing to wait for, so the dialog closes.
        if (backupAsyncTask != null && backupAsyncTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            this.handleResult(loadingTask.getResult());
        } else if (loadingTask == null) {
            this.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean(KEY_CANCEL_BUTTON_ENABLED, this.cancelEnabled);
    }

    public static interface Callback {
        public void onBackupSuccess();
    }

    /**
     * This static nested class holds no reference to a fragment and reaches the live one only
     * through the static instance field.
     */
    private static class BackupAsyncTask
    extends AsyncTask<Void, Void, String> {
        private final BackupManager backupSource;
        private final boolean forSelectedStorage;
        private String result;

        BackupAsyncTask(BackupManager backupManager, boolean forSelectedStorage) {
            this.backupSource = backupManager;
            this.forSelectedStorage = forSelectedStorage;
        }

        /**
         * The run always waits 250 ms before and after the backup call, the second wait in
         * finally, so it happens even when the call throws. Selected-storage mode calls backup()
         * and the default mode calls createBackup(); either returns the file name or null.
         */
        protected String runBackup(Void ... voids) {
            ThreadUtils.sleep(250L);
            try {
                if (this.forSelectedStorage) {
                    return this.backupSource.backup();
                }
                return this.backupSource.createBackup();
            }
            finally {
                ThreadUtils.sleep(250L);
            }
        }

        String getResult() {
            return this.result;
        }

        /**
         * The result is stored first, so onResume can still deliver it when no instance exists or
         * the current one is paused.
         */
        protected void onResult(String result) {
            this.result = result;
            if (instance != null && !instance.isPaused()) {
                instance.handleResult(result);
            }
        }

        @Override
        protected String doInBackground(Void ... voids) {
            return this.runBackup(voids);
        }

        @Override
        protected void onPostExecute(String result) {
            this.onResult(result);
        }
    }

}
