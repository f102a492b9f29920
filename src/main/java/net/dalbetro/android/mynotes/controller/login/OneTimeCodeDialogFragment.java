/*
 * Shows a non-cancelable spinner dialog while a background task creates a six-digit code, stores
 * it, asks an API URL for a second endpoint and posts device and account fields to that endpoint.
 * The task is kept in a static field. It reports back through the static activeFragment reference,
 * so an instance recreated from saved state reuses the running task instead of sending another
 * code. If the result arrives while no started instance is shown, onResume displays it later from
 * the finished task. The Cancel button stays disabled for 20 seconds after onStart, and then it
 * can abort the request.
 */
package net.dalbetro.android.mynotes.controller.login;

import notes.db.NotesRepository;

import app.about.AppPreferences;
import app.core.AppManager;

import app.ui.BaseDialogFragment;
import app.ui.MessageDialogFragment;

import app.util.HttpFormPoster;
import app.util.Logger2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import java.security.SecureRandom;
import java.util.Random;

import net.dalbetro.android.mynotes.R;

import org.apache.http.client.methods.HttpPost;

public class OneTimeCodeDialogFragment extends BaseDialogFragment {

    /**
     * Created in onStart, and its pending callback is removed in onStop, so the Cancel button is
     * only enabled while the fragment is started.
     */
    private Handler timeoutHandler;
    private final Runnable timeoutRunnable = new Runnable() {
        public void run() {
            // The cast holds because onCreateDialog always returns a ProgressDialog.
            ProgressDialog dialog = (ProgressDialog) getDialog();
            Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            cancelButton.setEnabled(true);
        }
    };

    /**
     * Static, so the task outlives fragment recreation. onCreate only replaces it when there is no
     * saved state.
     */
    private static SendCodeTask sendTask;
    /**
     * Set in onAttach and cleared in onDetach. onPostExecute uses it to reach whichever instance
     * is attached when the task ends.
     */
    private static OneTimeCodeDialogFragment activeFragment;

    private OnDismissListener listener;

    public static OneTimeCodeDialogFragment newInstance() {
        return new OneTimeCodeDialogFragment();
    }

    /**
     * The send time is stored only on success. ResetPasswordDialogFragment measures 30 minutes
     * from that time to decide whether another code may be requested. In both branches an info
     * dialog is shown, and this dialog is then closed.
     */
    public void showResult(boolean codeSent) {

        if (codeSent) {
            AppPreferences.setOneTimeCodeSendTime(System.currentTimeMillis());
            MessageDialogFragment.createInstance("",
                getString(R.string.instruction_we_sent_you_code) + "\n\n" +
                getString(R.string.instruction_enter_code)).show(getFragmentManager(), "info");
        }
        else {
            MessageDialogFragment.createInstance(getString(R.string.dialog_title_instructions),
                getString(R.string.instruction_code_expired) + " " + getString(R.string.instruction_no_email)).show(getFragmentManager(), "info");
        }

        dismiss();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        activeFragment = this;

        // The caller sets the target with setTargetFragment. The instanceof test already fails for
        // null.
        if (getTargetFragment() != null && getTargetFragment() instanceof OnDismissListener) {
            listener = (OnDismissListener) getTargetFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCancelable(false);

        // A recreated instance keeps the sendTask started by the earlier one, which avoids a
        // second code and a second request.
        if (savedInstanceState == null) {
            sendTask = new SendCodeTask(getActivity().getPackageName(), AppManager.getInstance().getSettings());
            sendTask.execute();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.progress_sendingCode));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        // The null listener only makes the button appear. Its real click handler is attached in
        // onShow, once the Button exists.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.button_cancel), (DialogInterface.OnClickListener) null);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                if (!isAdded()) {
                    return;
                }

                Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                // The button stays disabled until timeoutRunnable enables it, 20 seconds after
                // onStart.
                cancelButton.setEnabled(false);

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (sendTask != null) {
                            sendTask.cancelSend();
                        }

                        dismiss();
                    }
                });
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes every key, Back included. Only Cancel or the task result
                // can close the dialog.
                return true;
            }
        });
        return dialog;
    }

    @Override
    public void onDetach() {
        activeFragment = null;
        super.onDetach();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (listener != null) {
            listener.onCodeDialogDismissed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // This covers a result that arrived while the instance was paused, when onPostExecute
        // skipped showResult. A null task means no task exists for this instance, for example
        // after the static field was reset, so the dialog simply closes.
        if (sendTask != null && sendTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            showResult(sendTask.isSuccessful());
        }
        else if (sendTask == null) {
            dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        timeoutHandler = new Handler();
        // 20000 ms is 20 seconds.
        timeoutHandler.postDelayed(timeoutRunnable, 20000L);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
    }

    public interface OnDismissListener {
        void onCodeDialogDismissed();
    }

    /**
     * The class is inner, not static, because its constructor calls the fragment's getString. It
     * must therefore be built while the fragment is attached.
     */
    private class SendCodeTask extends AsyncTask<Void, Integer, Boolean> {

        private final String packageName;
        private final NotesRepository preferences;
        private final String sendCodeKey;
        private final String userEmailKey;
        private HttpPost httpRequest;
        private boolean succeeded;

        public SendCodeTask(String packageName, NotesRepository preferences) {
            this.packageName = packageName;
            this.preferences = preferences;
            this.sendCodeKey = getString(R.string.key_sendCode);
            this.userEmailKey = getString(R.string.key_userEmail);
        }

        /**
         * Each of the six digits comes from nextInt(10), so values run from 0 to 9. The code is
         * built as text, so leading zeros survive, for example "048213". The result is stored
         * through preferences.setSearchFilter.
         */
        private void generateCode() {

            Random random = new SecureRandom();

            String code = "";
            for (int i = 0; i < 6; i++) {
                code += String.valueOf(random.nextInt(10));
            }

            preferences.setSearchFilter(code);
            Logger2.logDebug("Generated one-time code");
        }

        private String sendCodeRequest() {
            // The request is kept in httpRequest so that cancelSend can abort whichever request is
            // running.
            httpRequest = new HttpPost(HttpFormPoster.getApiUrl());
            // The returned text is used as the URL for the second post. doInBackground stops with
            // false when it is empty.
            return HttpFormPoster.postTwoParams(httpRequest, packageName, "1");
        }

        private boolean sendCode(String codeUrl) {

            try {
                // HttpPost throws IllegalArgumentException for a malformed URI. That case counts
                // as a failed send.
                httpRequest = new HttpPost(codeUrl);
            }
            catch (IllegalArgumentException e) {
                return false;
            }

            return HttpFormPoster.postFiveParamsForSuccess(
                httpRequest,
                packageName,
                sendCodeKey,
                preferences.getDeviceName(),
                userEmailKey,
                preferences.getAccountEmail());
        }

        public void cancelSend() {
            // abort runs on its own thread, off the UI thread that delivers the click.
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    if (httpRequest != null) {
                        httpRequest.abort();
                    }
                }
            });
            thread.start();

            // With cancel(true) the background thread is interrupted. AsyncTask then calls
            // onCancelled instead of onPostExecute, so no result dialog follows.
            cancel(true);
        }

        @Override
        protected Boolean doInBackground(Void... args) {

            generateCode();

            String codeUrl = sendCodeRequest();
            if (!TextUtils.isEmpty(codeUrl)) {
                return sendCode(codeUrl);
            }

            return false;
        }

        public boolean isSuccessful() {
            return succeeded;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Kept so that onResume can read the outcome through isSuccessful after a paused
            // period.
            succeeded = result;

            // When no instance is attached, or the instance is paused, nothing is shown here, and
            // onResume handles the finished task later.
            if (activeFragment != null && !activeFragment.isPaused()) {
                activeFragment.showResult(result);
            }
        }
    }
}
