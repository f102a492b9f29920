package app.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import app.ui.MessageDialogFragment;

/**
 * Shows a message dialog from a callback where no fragment may be committed yet, such as
 * onRequestPermissionsResult: the dialog is shown on the next turn of the main loop, after the
 * activity has resumed.
 */
public class ShowMessageTask {

    private final Activity activity;
    private final String message;
    private final int titleResId;

    public ShowMessageTask(Activity activity, String message, int titleResId) {
        this.activity = activity;
        this.message = message;
        this.titleResId = titleResId;
    }

    @SuppressWarnings("deprecation")
    public void execute() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    MessageDialogFragment.createInstance(activity.getString(titleResId), message)
                            .show(activity.getFragmentManager(), "message");
                }
            }
        });
    }

    public void show() {
        execute();
    }
}
