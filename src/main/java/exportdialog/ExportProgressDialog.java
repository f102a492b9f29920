/*
 * Shows a horizontal progress dialog while notes are exported, either to a file or to the selected
 * storage, and routes the outcome. A static ExportTask runs the export off the main thread and
 * outlives configuration changes. The static instance field points at the attached fragment, or is
 * null. While attached, the fragment is also the data store's progress listener. A finished task
 * hands its result to that fragment if it is resumed; otherwise onResume picks up the stored
 * result. Success opens the exported-file dialog or records the storage temp file name, and
 * failure shows an error unless the export was cancelled.
 */
package exportdialog;

import app.R;
import app.about.AppPreferences;
import app.core.DateSortField;
import app.export.ExportSettings.ExportFileType;
import app.export.NoteExporter;
import app.ui.BaseDialogFragment;
import app.ui.MessageDialogFragment;
import app.util.ThreadUtils;
import notes.db.NotesRepository;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

public class ExportProgressDialog extends BaseDialogFragment implements NoteExporter.ProgressListener {
    /**
     * Static so a running task survives fragment recreation; onCreate starts a new one only when
     * there is no saved state.
     */
    private static ExportTask task = null;
    private static ExportProgressDialog instance = null;

    private ExportResultListener listener;
    private ExportFileType fileType = null;

    /**
     * Package-visible so ProgressDialogShowListener can reapply it; saved and restored across
     * recreation.
     */
    boolean cancelButtonEnabled = true;

    public static ExportProgressDialog newInstance(ExportFileType fileType, String viewName, long[] noteIds) {
        return create(false, fileType, viewName, noteIds);

    }

    public static ExportProgressDialog newInstanceForSelectedStorage(ExportFileType fileType, String viewName, long[] noteIds) {
        return create(true, fileType, viewName, noteIds);
    }

    /**
     * Both factories keep their options as arguments so they survive recreation; fileType is
     * stored by name and must not be null.
     */
    private static ExportProgressDialog create(boolean createForSelectedStorage, ExportFileType fileType, String viewName, long[] noteIds) {
        ExportProgressDialog dialog = new ExportProgressDialog();
        Bundle args = new Bundle();
        args.putBoolean("isCreatedForSelectedStorage", createForSelectedStorage);
        args.putString("exportFileType", fileType.name());
        args.putString("viewName", viewName);
        args.putLongArray("noteIds", noteIds);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Dismisses first, then tells the listener. A non-null result is the exported file name, and
     * null is treated as failure. The error dialog is skipped when the data store reports
     * cancellation.
     */
    private void onExportFinished(String result) {
        dismiss();
        if (listener != null) {
            listener.onExportDismissed();
        }
        if (result != null) {
            if (isForSelectedStorage()) {
                AppPreferences.setSelectedStorageExportTempFileName(result);
                if (listener != null) {
                    listener.onExportDone();
                }
            } else {
                ExportedFileDialog.newInstanceForFile(getFileType(), result)
                        .show(getFragmentManager(), "exportInfo");
            }
        } else if (!appComponent.getDataStore().isCancelled()) {
            MessageDialogFragment.createInstance(getString(R.string.title_errorDialog), appComponent.getDataStore().getErrorMessage())
                    .show(getFragmentManager(), "info");
        }
    }

    private ExportFileType getFileType() {
        // Parsed once and cached; an unknown stored name falls back to Text.
        if (fileType == null) {
            try {
                fileType = ExportFileType.valueOf(getArguments().getString("exportFileType"));
            } catch (IllegalArgumentException ex) {
                fileType = ExportFileType.Text;
            }
        }
        return fileType;
    }

    private long[] getNoteIds() {
        return getArguments().getLongArray("noteIds");
    }

    private String getViewName() {
        return getArguments().getString("viewName");
    }

    private boolean isForSelectedStorage() {
        Bundle args = getArguments();
        if (args != null) {
            return args.getBoolean("isCreatedForSelectedStorage", false);
        }
        return false;
    }

    /**
     * The flag is recorded only when the button can be found, so a call made before the dialog has
     * its buttons changes nothing.
     */
    final void setCancelButtonEnabled(ProgressDialog dialog, boolean enabled) {
        View cancelButton = dialog.getButton(ProgressDialog.BUTTON_NEGATIVE);
        if (cancelButton != null) {
            cancelButtonEnabled = enabled;
            cancelButton.setEnabled(enabled);
        }
    }

    public interface ExportResultListener {
        void onExportDone();

        void onExportDismissed();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if ((getTargetFragment() != null) && (getTargetFragment() instanceof ExportResultListener)) {
            listener = (ExportResultListener) getTargetFragment();
        } else if (activity instanceof ExportResultListener) {
            listener = (ExportResultListener) activity;
        }

        // Attach and detach bracket the period in which the task and the data store can reach this
        // fragment.
        instance = this;
        appComponent.getDataStore().setProgressListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Not cancelable, so the export can be stopped only through the Cancel button.
        setCancelable(false);

        // A fresh start launches the export. After recreation the static task is already running,
        // so only the button state is restored.
        if (savedInstanceState == null) {
            DateSortField sortByDate = AppPreferences.getNoteSortByDate(sessionHelper);
            task = new ExportTask(
                    appComponent.getDataStore(),
                    preferences,
                    getFileType(),
                    getViewName(),
                    getNoteIds(),
                    sortByDate,
                    isForSelectedStorage());
            task.execute();
        } else {
            cancelButtonEnabled = savedInstanceState.getBoolean("cancelButtonEnabled", true);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());

        if (isForSelectedStorage()) {
            progressDialog.setMessage(getString(R.string.exportDialog_progressDialogExportingToSelectedStorage));
        } else {
            progressDialog.setMessage(getString(R.string.exportDialog_progressDialogExporting));
        }
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Null hides the count text, and progress is shown against a maximum of 100.
        progressDialog.setProgressNumberFormat(null);

        progressDialog.setMax(100);
        progressDialog.setCancelable(false);

        //empty callback button click listener is set in order to create a button
        progressDialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.button_cancel),
                (DialogInterface.OnClickListener) null);

        // Replaces the button's click handling once the dialog is shown; see
        // ProgressDialogShowListener.
        progressDialog.setOnShowListener(new ProgressDialogShowListener(this, progressDialog));

        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes every key, including Back, so no key ever closes the dialog.
                return true;
            }
        });

        return progressDialog;
    }

    @Override
    public void onDetach() {
        // Cleared so that late results and progress don't reach a detached fragment. The task
        // keeps its result for the next instance's onResume.
        instance = null;
        appComponent.getDataStore().setProgressListener(null);
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Catches a result that arrived while this fragment was paused or detached. With no task,
        // nothing will ever finish, so the dialog closes.
        if ((task != null) && task.getStatus().equals(AsyncTask.Status.FINISHED)) {
            onExportFinished(task.getResult());
        } else if (task == null) {
            dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("cancelButtonEnabled", cancelButtonEnabled);
    }

    @Override
    public void onProgress(final int progress) {
        // Called by the data store, possibly off the main thread, so the update is posted to the
        // UI thread. The dialog may already be gone by then.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                ProgressDialog progressDialog = (ProgressDialog) getDialog();
                if (progressDialog != null) {
                    progressDialog.setProgress(progress);
                }
            }
        });
    }

    private static class ExportTask extends AsyncTask<Void, Void, String> {
        private final NoteExporter exporter;
        private final NotesRepository storage;
        private final ExportFileType fileType;
        private final String viewName;
        private final long[] noteIds;
        private final DateSortField settings;
        private final boolean selectedStorage;
        private String result;

        public ExportTask(NoteExporter exporter, NotesRepository storage, ExportFileType fileType, String viewName, long[] noteIds, DateSortField settings, boolean selectedStorage) {
            this.exporter = exporter;
            this.storage = storage;
            this.fileType = fileType;
            this.viewName = viewName;
            this.noteIds = noteIds;
            this.settings = settings;
            this.selectedStorage = selectedStorage;
        }

        protected String export(Void... items) {
            // Pauses 250 ms before and after the export; the finally keeps the second pause even
            // when the export throws.
            ThreadUtils.sleep(250L);
            try {
                if (selectedStorage) {
                    return exporter.exportToStorage(storage, fileType, viewName, noteIds, settings);
                } else {
                    return exporter.exportSync(storage, fileType, viewName, noteIds, settings);
                }
            } finally {
                ThreadUtils.sleep(250L);
            }
        }

        public String getResult() {
            return result;
        }

        /**
         * Always stores the result for onResume, and hands it over directly only when a fragment
         * is attached and not paused.
         */
        protected void deliverResult(String result) {
            this.result = result;

            if ((instance != null) && !instance.isPaused()) {
                instance.onExportFinished(result);
            }
        }


        /**
         * Runs on a background thread; onPostExecute then delivers the result on the main thread.
         */
        @Override
        protected String doInBackground(Void... items) {
            return export(items);
        }

        @Override
        protected void onPostExecute(String result) {
            deliverResult(result);
        }
    }
}
