package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import app.core.AppManager;
import app.core.LaunchType;
import base.ActivityBase;
import notes.db.NotesRepository;

/**
 * This is the basic dialog fragment shared by all derived dialog fragments.  This includes support
 * for:
 *
 * <ul>
 * <li>References to global AppManager, LaunchType and Preferences.
 * <li>Maintaining Child/Parent relationships
 * <li>Saving and restoring the focused view when the dialog is recreated
 * <li>Listener support for create and destroy so that the parent can track its open children.
 * <ul/>
 */
public class BaseDialogFragment  extends DialogFragment implements ChildDialogListener {
    protected AppManager appComponent;
    protected LaunchType sessionHelper;
    protected NotesRepository preferences;
    protected boolean paused = false;
    private int focusedViewId = View.NO_ID;
    private ChildDialogListener listener;
    private int activeChildCount = 0;

    private void saveFocusedView() {
        // Focus is saved only by dialogs that declare a default focus view. Otherwise
        // focusedViewId keeps its restored or initial value.
        if (getDefaultFocusId() != View.NO_ID && isAdded()) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                View focused = dialog.getCurrentFocus();

                if (focused != null) {
                    focusedViewId = focused.getId();
                } else {
                    focusedViewId = View.NO_ID;
                }
            }
        }
    }

    /**
     * A target fragment takes precedence over the activity. Resolving happens in onAttach so that
     * onCreate can already report the opening.
     */
    private void resolveListener(Activity activity) {
        // We cast our parent as a listener so that it can track when we get created and destroyed:
        if (getTargetFragment() != null && getTargetFragment() instanceof ChildDialogListener) {
            listener = (ChildDialogListener) getTargetFragment();
        } else if (activity instanceof ChildDialogListener)
            listener = (ChildDialogListener) activity;
    }

    /**
     * On restore, a dialog whose parent dialog fragment is no longer added is dismissed instead of
     * being shown without a parent.
     */
    private void dismissIfTargetGone() {
        Fragment target = getTargetFragment();
        if (target instanceof DialogFragment && !target.isAdded()) {
            dismiss();
        }
    }

    private void restoreFocus(final int viewId) {
        if (isAdded()) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                View focusView = dialog.findViewById(viewId);
                if (focusView != null && !focusView.isFocused()) {
                    focusView.requestFocus();
                }
            }
        }
    }

    /**
     * Requests focus on the previously focused view, or on the default view, optionally after a
     * delay.
     */
    private void restoreFocusDelayed() {
        // The saved view wins over the default one. When both are NO_ID, nothing is focused.
        int viewId = focusedViewId;
        if (viewId == View.NO_ID) {
            viewId = getDefaultFocusId();
        }

        if (viewId != View.NO_ID) {
            int delayMillis = getDelayMillis();
            // A positive delay posts the request. Zero or less, including the default of -1,
            // focuses immediately. restoreFocus checks isAdded(), so a late post after detach does
            // nothing.
            if (delayMillis > 0) {

                Handler handler = new Handler();
                final int finalViewId = viewId;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        restoreFocus(finalViewId);
                    }
                }, delayMillis);
            } else {
                restoreFocus(viewId);
            }
        }
    }

    /**
     * This is called by a child dialog when it closes so that we can track open children.
     */
    @Override
    public void onChildClosed() {
        // The count is not clamped. An unmatched close makes it negative, and hasNoChildren() then
        // returns false.
        activeChildCount--;
    }

    /**
     * This is called by a child dialog as it is opened so that we can track open children.
     */
    @Override
    public void onChildOpened() {
        activeChildCount++;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        appComponent = AppManager.getInstance();
        sessionHelper = LaunchType.getLaunchType(activity);
        preferences = appComponent.getSettingsFor(sessionHelper);

        if (activity instanceof ActivityBase) {
            ActivityBase activityBase = (ActivityBase) activity;
            // Lets an ActivityBase host know that a dialog fragment attached to it.
            activityBase.onDialogFragmentAttached();
        }

        resolveListener(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            focusedViewId = savedInstanceState.getInt("focusedViewId", View.NO_ID);
            dismissIfTargetGone();
        }

        // Paired with onChildClosed in onDestroy. The parent counts each instance once, re-created
        // instances included.
        if (listener != null)
            listener.onChildOpened();
    }

    @Override
    public void onDestroy() {
        if (listener != null)
            listener.onChildClosed();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        saveFocusedView();

        // Set after the focused view is saved, so isPaused() turns true only once pause handling
        // is complete.
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        restoreFocusDelayed();

        // Cleared only after focus restoration has been started or scheduled.
        paused = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("focusedViewId", focusedViewId);
    }

    /**
     * Determines whether this dialog fragment has no open children.
     */
    public boolean hasNoChildren() {
        return activeChildCount == 0;
    }

    /**
     * Allow access to the delay if this dialog needs a delay
     *
     * @return -1 if no delay or the delay if the dialog restores the focus later.
     */
    protected int getDelayMillis() {
        // The default of -1 means no delay; override it with a positive value to post the focus
        // request.
        return -1;
    }

    /**
     * Returns the view to focus when no focused view was saved.
     *
     * @return ID of the default view to be focused.
     */
    @SuppressWarnings("WeakerAccess")
    protected int getDefaultFocusId() {
        return View.NO_ID;
    }

    /**
     * Determines whether the activity that the dialog fragment is attached to is locked, that is,
     * waiting for the login screen; clicks are then ignored.
     */
    protected boolean isActivityLockable() {
        Activity theActivity = getActivity();
        return theActivity instanceof ActivityBase
                && ((ActivityBase) theActivity).isLocked();
    }

    /**
     * Determines whether this dialog fragment is paused.
     */
    protected boolean isPaused() {
        return paused;
    }
}
