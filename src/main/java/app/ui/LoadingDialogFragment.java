package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;

import app.R;

/**
 * Modal progress dialog fragment shown while work runs in the background.
 */
public class LoadingDialogFragment extends BaseDialogFragment {

    /**
     * Both fields are static so that the running task and the currently attached instance survive
     * re-creation of the fragment. Only one loading dialog is tracked at a time.
     */
    private static BackgroundTask activeTask;
    private static LoadingDialogFragment activeInstance;
    private LoadingWork callback;
    private Listener listener;

    public static LoadingDialogFragment newInstance(LoadingWork callback) {
        LoadingDialogFragment ret = new LoadingDialogFragment();
        ret.setCallback(callback);
        return ret;
    }

    /**
     * Notifies the listener, drops the work and dismisses this dialog fragment.
     */
    public void cancelAndDismiss() {
        // Despite its name, the listener is also notified when the work finishes normally, because
        // onPostExecute and onResume both end up here.
        if (listener != null) listener.onLoadingCancelled();
        callback = null;

        dismissAllowingStateLoss();
    }

    /**
     * Sets the work to perform in the background.
     *
     * @param callback Work to perform in the background.
     */
    public void setCallback(LoadingWork callback) {
        this.callback = callback;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A target fragment takes precedence over the activity as listener.
        if (getTargetFragment() instanceof Listener)
            listener = (Listener) getTargetFragment();
        else if (activity instanceof Listener) listener = (Listener) activity;

        // Lets the finished task find whichever instance is attached now, not the one that started
        // it.
        activeInstance = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCancelable(false); // disable cancellation via the onBackPressed() method.

        // The work starts only on first creation. A restored instance has no callback and relies
        // on the static task.
        if (savedInstanceState == null) {
            activeTask = new BackgroundTask(callback);
            activeTask.execute();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog returnedProgress = new ProgressDialog(getActivity());
        returnedProgress.setMessage(getString(R.string.loading));
        returnedProgress.setIndeterminate(true); // show concurrent motion and do not report progress.
        returnedProgress.setCancelable(false); // disable cancellation via the onBackPressed() method.

        // prevent the back button event from cancelling the dialog:
        returnedProgress.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Consume every key event:
                return true;
            }
        });

        return returnedProgress;
    }

    @Override
    public void onDetach() {
        // Cleared so that onPostExecute does not dismiss a detached fragment.
        activeInstance = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A task that finished while the dialog was paused left the dismissal to this point. With
        // no task at all, nothing would ever dismiss the dialog, so it closes immediately.
        if (activeTask != null && activeTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            cancelAndDismiss();
        } else if (activeTask == null) {
            dismiss();
        }
    }

    /**
     * Callback interface implemented by calling fragments or activities so that they are notified
     * when the dialog has finished.
     */
    public interface Listener {
        /**
         * Called when the dialog is dismissed after the work has finished.
         */
        void onLoadingCancelled();
    }

    /**
     * AsyncTask to perform a task in the background and dismiss the dialog when it is done.  The
     * dialog is not dismissed here while it is paused.
     */
    private static class BackgroundTask extends AsyncTask<Void, Void, Boolean> {
        private final LoadingWork callback;

        /**
         * Creates a new background task with the provided callback to perform the task.
         *
         * @param callback The work to perform on the task.
         */
        BackgroundTask(LoadingWork callback) {
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Runs on a worker thread. The work given to newInstance must be non-null.
            return callback.run();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // While paused, dismissal is deferred to onResume. The boolean result is not used.
            if (activeInstance != null && !activeInstance.isPaused()) {
                activeInstance.cancelAndDismiss();
            }
        }
    }
}
