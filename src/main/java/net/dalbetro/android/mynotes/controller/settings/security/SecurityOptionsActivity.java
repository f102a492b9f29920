/*
 * Puts the security settings fragment in a toolbar screen whose home arrow closes it.
 */
package net.dalbetro.android.mynotes.controller.settings.security;

import android.os.Bundle;
import android.view.MenuItem;

import app.lock.ui.SecuritySettingsFragment;
import app.ui.BaseToolbarActivity;

import net.dalbetro.android.mynotes.R;

/**
 * Create a PIN or password, or remove the lock (SecuritySettingsFragment).
 */
public class SecurityOptionsActivity extends BaseToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);
        setupToolbar();
        setTitle(R.string.settings_entry_security);
        setHomeButtonEnabled(true);

        // Skipped on recreation, when the fragment manager has already restored the fragment into
        // the container.
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, new SecuritySettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity; any other item is left to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
