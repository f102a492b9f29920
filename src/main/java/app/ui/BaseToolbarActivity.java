package app.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.R;
import app.about.AppPreferences;
import app.about.FolderNames;
import app.about.NotificationScheduler;
import app.core.LaunchType;
import app.util.DateTimeUtils;
import app.util.FontProvider;
import app.util.HighlightSpan;
import base.ActivityBase;
import notes.db.NotesRepository;

public abstract class BaseToolbarActivity extends ActivityBase {

    protected LaunchType appState;
    protected NotesRepository preferences;
    protected Menu optionsMenu;

    private boolean pendingRecreate = false;
    private boolean recreated = false;
    private boolean toolbarStyled = false;
    private boolean lockable = true;
    private boolean loginStarted = false;
    private boolean systemStarted = false;

    private void logLifecycle(String value) {
    }

    /**
     * Applies the custom title span to the toolbar title once the toolbar has been laid out.
     */
    protected void applyTitleFont() {
        // Styling waits until the toolbar reports its title truncated. toolbarStyled makes it happen once per
        // activity instance, but the listener stays registered and runs on every later layout
        // pass.
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            final ViewTreeObserver observer = toolbar.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    Toolbar toolbar = getToolbar();
                    if (!toolbarStyled && toolbar != null && toolbar.isTitleTruncated()) {
                        toolbarStyled = true;
                        CharSequence title = toolbar.getTitle();

                        if (title != null) {
                            SpannableString titleString = new SpannableString(title);
                            // The span covers the whole title, from 0 to its length.
                            titleString.setSpan(new HighlightSpan(FontProvider.getRobotoCondensedRegular()), 0, titleString.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                            toolbar.setTitle(titleString);
                        }
                    }
                }
            });
        }
    }

    @SuppressWarnings("unused")
    protected void finishTask() {
        finishAndRemoveTask();
    }

    /**
     * Method used to centralize location to retrieve toolbar
     */
    protected Toolbar getToolbar() {
        return findViewById(R.id.toolbar);
    }

    public boolean isLockable() {
        return lockable;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Request codes above 2000 mark system activities started through startActivityForResult.
        // The flag is cleared on the first result, and the app manager is told only for lockable
        // activities.
        if (requestCode > 2000 && systemStarted) {
            systemStarted = false;
            if (isLockable()) {
                appManager.recordUnlock();
            }
        }

        // Code 1000 is the login activity. Its result ends the pending-login state that
        // isLoginStarted() reports.
        if (requestCode == 1000) {
            loginStarted = false; // the user has returned to the activity.
        } else {
            switch (requestCode) {
                // The cached permission states are reset only on levels where the permission
                // exists: SCHEDULE_EXACT_ALARM from S (API 31) and POST_NOTIFICATIONS from
                // Tiramisu (API 33).
                case 2501:
                case 2502:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        String key = Manifest.permission.SCHEDULE_EXACT_ALARM;
                        NotificationScheduler.resetPermissionCache(key);
                    }
                    break;
                case 2503:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        String key = Manifest.permission.POST_NOTIFICATIONS;
                        NotificationScheduler.resetPermissionCache(key);
                    }
                    break;
            }
        }

        logLifecycle("onActivityResult");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appState = LaunchType.getLaunchType(this);
        preferences = appManager.getSettingsFor(appState);

        // The activity counts as lockable unless the launching intent sets the extra to false.
        lockable = getIntent().getBooleanExtra("IsActivityLockable", true);

        // Restored so that a result arriving after re-creation still matches the request that was
        // pending.
        if (savedInstanceState != null) {
            loginStarted = savedInstanceState.getBoolean("LoginActivityStartedForResult");
            systemStarted = savedInstanceState.getBoolean("SystemActivityStartedForResult");
        }

        // Refreshed on every creation, re-creation included.
        DateTimeUtils.refreshFormats(this);
        FolderNames.refreshStrings(this);

        logLifecycle("onCreate");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.optionsMenu = menu;

        logLifecycle("onCreateOptionsMenu");

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        logLifecycle("onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();

        logLifecycle("onPause");
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        logLifecycle("onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();

        logLifecycle("onResume");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("LoginActivityStartedForResult", loginStarted);
        outState.putBoolean("SystemActivityStartedForResult", systemStarted);

        logLifecycle("onSaveInstanceState");
    }

    @Override
    protected void onStart() {
        // Runs before super.onStart() whenever a system activity is still pending. The flag is
        // cleared only in onActivityResult.
        if (systemStarted && isLockable()) {
            appManager.recordUnlock();
        }

        super.onStart();

        logLifecycle("onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();

        logLifecycle("onStop");
    }

    /**
     * Tells whether a login activity started for result has not returned yet.
     *
     * @return true if this activity was previously started for a login result that remains unfinished.
     */
    public boolean isLoginStarted() {
        return loginStarted;
    }

    /**
     * Tells whether a requested re-creation has been performed.
     *
     * @return true once {@link #recreateIfRequested()} has recreated the activity
     */
    public boolean wasRecreated() {
        return recreated;
    }

    /**
     * Requests that the activity be recreated on the next call to {@link #recreateIfRequested()}.
     * Once that is called the state is reverted to no re-creation being required.
     */
    public void requestRecreate() {
        pendingRecreate = true;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Flags are set only after the launch succeeds. When no activity handles the intent, the
        // exception is swallowed and neither flag is set.
        try {
            super.startActivityForResult(intent, requestCode);
            // Codes 1 to 2000 other than 1000 are tracked by neither flag.
            if (requestCode == 1000) {
                loginStarted = true;
            } else if (requestCode > 2000) {
                systemStarted = true;
            }
        } catch (ActivityNotFoundException ignored) {
        }

        String message = "startActivityForResult: " + requestCode;
        logLifecycle(message);
    }

    /**
     * Performs a re-creation of the activity if one has been requested.
     *
     * @return true if a re-creation was requested, false otherwise.
     */
    public boolean recreateIfRequested() {
        // The pending flag is cleared before recreating, so a second call does nothing until
        // requestRecreate() is called again.
        boolean ret = pendingRecreate;
        if (pendingRecreate) {
            pendingRecreate = false;

            recreated = true;

            // for older versions of Android, recreate on a later message:
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        BaseToolbarActivity.this.recreate();
                    }
                });
            } else {
                // for new versions of Android.
                recreate();
            }
        }

        return ret;
    }

    @SuppressWarnings("SameParameterValue")
    protected void setHomeButtonEnabled(boolean enabled) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    protected void setSubtitleRes(int titleResId) {
        setSubtitleText(getString(titleResId));
    }

    protected void setSubtitleText(String title) {
        // The theme's text color spans the whole text. This requires a toolbar in the layout,
        // because a null toolbar throws here.
        SpannableString titleString = new SpannableString(title);
        titleString.setSpan(new ForegroundColorSpan(AppPreferences.getAppTheme().getTextColor(this)), 0, titleString.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        getToolbar().setSubtitle(titleString);
    }

    /**
     * Centralized method to set up toolbar
     */
    protected void setupToolbar() {
        setSupportActionBar(getToolbar());

        final View toolbarContainer = findViewById(R.id.toolbar_container);

        if (toolbarContainer != null) {
            // Raises the container above its siblings in the same parent.
            toolbarContainer.bringToFront();
        }
    }
}
