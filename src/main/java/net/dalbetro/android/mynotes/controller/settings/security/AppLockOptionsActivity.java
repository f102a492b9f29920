/*
 * Shows the app lock options fragment in a toolbar screen whose home arrow closes it.
 */
package net.dalbetro.android.mynotes.controller.settings.security;

import android.os.Bundle;
import android.view.MenuItem;

import app.lock.ui.AppLockPreferencesFragment;
import app.ui.BaseToolbarActivity;

import net.dalbetro.android.mynotes.R;

/**
 * Lock delay, more lock settings and biometric unlock (AppLockPreferencesFragment).
 */
public class AppLockOptionsActivity extends BaseToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);
        setupToolbar();
        setTitle(R.string.settings_entry_app_lock_options);
        setHomeButtonEnabled(true);

        // Added only on first creation; after recreation the fragment manager restores it, and
        // adding again would stack a copy.
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, new AppLockPreferencesFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen; other items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
