/*
 * Builds the top-level settings list. The activity sets up the toolbar and attaches
 * SettingsFragment once. The fragment creates one non-persistent row per target screen, each
 * carrying an intent that starts that screen when tapped. The backups row picks its target class
 * from BackupHelper.isLegacyStorage() when the fragment is created, so a change of storage shows
 * only after the list is rebuilt.
 */
package net.dalbetro.android.mynotes.controller.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import app.backup.BackupHelper;
import app.ui.BasePreferenceFragment;
import app.ui.BaseToolbarActivity;

import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.backup.ManageBackupsActivity;
import net.dalbetro.android.mynotes.controller.backup.SelectedStorageBackupsActivity;
import net.dalbetro.android.mynotes.controller.settings.info.AboutActivity;
import net.dalbetro.android.mynotes.controller.settings.notification.NotificationOptionsActivity;
import net.dalbetro.android.mynotes.controller.settings.options.OptionsActivity;
import net.dalbetro.android.mynotes.controller.settings.security.AppLockOptionsActivity;
import net.dalbetro.android.mynotes.controller.settings.security.SecurityOptionsActivity;
import net.dalbetro.android.mynotes.controller.settings.sync.SyncDetailsActivity;
import net.dalbetro.android.mynotes.controller.settings.sync.SyncOptionsAdvancedActivity;

/**
 * The drawer's Settings: one row for each settings screen that no other settings screen opens.
 */
public class SettingsActivity extends BaseToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);
        setupToolbar();
        setTitle(R.string.drawer_title_settings);
        setHomeButtonEnabled(true);

        // After a recreation the fragment manager restores the earlier SettingsFragment, so adding
        // it only on a fresh start keeps a single copy in the container.
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow just closes this screen; other items go to the base class.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The rows, built in code; each opens its screen through the preference's intent. */
    public static class SettingsFragment extends BasePreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Context context = getActivity();
            // The screen is made in code instead of from XML, and rows appear in the order of the
            // add calls below.
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
            setPreferenceScreen(screen);
            add(screen, R.string.options_title, OptionsActivity.class);
            add(screen, R.string.notification_options_title, NotificationOptionsActivity.class);
            add(screen, R.string.settings_entry_security, SecurityOptionsActivity.class);
            add(screen, R.string.settings_entry_app_lock_options, AppLockOptionsActivity.class);
            add(screen, R.string.settings_entry_sync, SyncOptionsAdvancedActivity.class);
            add(screen, R.string.settings_entry_sync_details, SyncDetailsActivity.class);
            add(screen, R.string.backups_caption,
                    BackupHelper.isLegacyStorage() ? ManageBackupsActivity.class : SelectedStorageBackupsActivity.class);
            add(screen, R.string.title_about, AboutActivity.class);
        }

        private void add(PreferenceScreen screen, int titleResId, Class<?> screenClass) {
            Preference preference = new Preference(getActivity());
            // The simple class name serves as the key, so each row gets a distinct key as long as
            // each target class is added once.
            preference.setKey(screenClass.getSimpleName());
            // Not persistent: these rows only navigate and store nothing in shared preferences.
            preference.setPersistent(false);
            preference.setTitle(titleResId);
            // With an intent set and no click listener, tapping the row starts screenClass.
            preference.setIntent(new Intent(getActivity(), screenClass));
            screen.addPreference(preference);
        }
    }
}
