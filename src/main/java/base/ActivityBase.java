package base;

import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppManager;
import app.ui.ChildDialogListener;

/**
 * Base of every screen. It hands its lifecycle to the AppManager (which runs the app-lock check on
 * resume) and counts the dialog fragments open on it, so that subclasses open no second dialog and
 * act on no click while the login screen is pending.
 */
public abstract class ActivityBase extends AppCompatActivity implements ChildDialogListener {

    protected AppManager appManager;
    private int openDialogCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        appManager = AppManager.getInstance();
        // A process restarted by the system recreates this activity without passing the launcher.
        if (!appManager.isInitialized()) {
            appManager.initialize(getApplicationContext());
        }
        super.onCreate(savedInstanceState);
        // Before the subclass sets its layout, so its texts come in the app language.
        appManager.applyLanguage(this);
        appManager.onActivityCreated(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        appManager.onActivityStarted();
    }

    @Override
    protected void onResume() {
        super.onResume();
        appManager.onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        appManager.onActivityPaused(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        appManager.onActivityStopped(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        appManager.onConfigurationChanged(newConfig);
        appManager.applyLanguage(this);
    }

    @Override
    public void onChildOpened() {
        openDialogCount++;
    }

    @Override
    public void onChildClosed() {
        if (openDialogCount > 0) {
            openDialogCount--;
        }
    }

    /**
     * Called by BaseDialogFragment.onAttach. The dialog reports its opening and closing through
     * ChildDialogListener; nothing more is needed here.
     */
    public void onDialogFragmentAttached() {
    }

    /**
     * Called by the navigation drawer when a sync run ends; subclasses reload what it changed.
     */
    public void onSyncFinished() {
    }

    /**
     * Re-applies the app language before texts are built, since the system may reset it.
     */
    public void applyPendingUpdates() {
        appManager.applyLanguage(this);
    }

    /**
     * True while the login screen started for this activity has not returned. BaseToolbarActivity,
     * which starts it, overrides this.
     */
    public boolean isLoginStarted() {
        return false;
    }

    /**
     * Locked: the login screen is pending, so clicks and menu items are ignored.
     */
    public boolean isLocked() {
        return isLoginStarted();
    }

    public boolean isActivityClosing() {
        return isFinishing() || isDestroyed();
    }

    /**
     * True when no dialog fragment is open on this activity and it is not closing, so a new
     * dialog or action may start.
     */
    public boolean isActionAllowed() {
        return openDialogCount == 0 && !isActivityClosing();
    }

    /**
     * Closes the dialog fragments open on this activity.
     */
    @SuppressWarnings("deprecation")
    public void hideDialogs() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return;
        }
        for (android.app.Fragment fragment : getFragmentManager().getFragments()) {
            if (fragment instanceof android.app.DialogFragment) {
                ((android.app.DialogFragment) fragment).dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Height of one line of body text in this activity's theme, in pixels.
     */
    public int getLineHeight() {
        return new TextView(this).getLineHeight();
    }
}
