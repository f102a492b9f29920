/*
 * Shows the extra app lock checkboxes in a toolbar screen. It adds the settings fragment under the
 * tag "appLockMore" on first creation only, so a recreated activity keeps the one restored by the
 * fragment manager.
 */
package net.dalbetro.android.mynotes.controller.settings.security;

import net.dalbetro.android.mynotes.R;

import app.lock.ui.CheckBoxSettingsFragment;

import android.os.Bundle;
import android.view.MenuItem;

import app.ui.BaseToolbarActivity;

/**
 * "More settings" of the app lock (AppLockPreferencesFragment): hosts CheckBoxSettingsFragment, the
 * checkboxes for where the lock also applies.
 */
public class AppLockMoreActivity extends BaseToolbarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_lock_more);
        setupToolbar();
        setTitle(R.string.title_app_lock_more);
        setHomeButtonEnabled(true);

        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, new CheckBoxSettingsFragment(), "appLockMore")
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home arrow is handled, by closing; any other item returns false without
        // reaching the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }
}
