/*
 * A toolbar screen that hosts NotificationSettingsFragment in the shared options container and
 * closes on the home arrow; the fragment does all the work.
 */
package net.dalbetro.android.mynotes.controller.settings.notification;

import android.os.Bundle;
import android.view.MenuItem;

import app.ui.BaseToolbarActivity;

import net.dalbetro.android.mynotes.R;

import app.notification.NotificationSettingsFragment;

/**
 * Hosts the reminder notification settings (NotificationSettingsFragment): the sound before
 * Android O, the reminder channel settings from O on.
 */
public class NotificationOptionsActivity extends BaseToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);
        setupToolbar();
        setTitle(R.string.notification_options_title);
        setHomeButtonEnabled(true);

        // Only on a fresh start: after a recreation the fragment manager restores the existing
        // fragment, and adding it again would stack a second copy in the container.
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, new NotificationSettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the screen rather than navigating up.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
