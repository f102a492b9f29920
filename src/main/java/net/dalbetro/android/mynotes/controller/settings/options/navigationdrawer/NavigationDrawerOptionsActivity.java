/*
 * Builds the drawer visibility settings as checkbox rows in code, each seeded from the current
 * AppPreferences value read with LaunchType.Default. The fragment listens to every row itself. A
 * change is refused while the host is locked; otherwise it is written to AppPreferences and
 * announced with a broadcast so the drawer can refresh. The sync status row differs in that it
 * sends its own broadcast instead of the drawer update.
 */
package net.dalbetro.android.mynotes.controller.settings.options.navigationdrawer;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import app.about.AppPreferences;
import app.about.BroadcastSender;
import app.core.LaunchType;
import app.ui.BasePreferenceFragment;
import app.ui.BaseToolbarActivity;

import net.dalbetro.android.mynotes.R;

/**
 * Navigation drawer options, opened from the options screen: which drawer items show. The tree
 * holds no settings fragment for it, so the rows are built in code over AppPreferences; each
 * change is stored at once and the drawer is asked to update. Premium has no row: the drawer
 * always hides it (DrawerListAdapter.isPremiumHidden).
 */
public class NavigationDrawerOptionsActivity extends BaseToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);
        setupToolbar();
        setTitle(R.string.navigation_drawer_options_title);
        setHomeButtonEnabled(true);

        // Added only on a fresh start; after a recreation the restored fragment is reused.
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, new NavigationDrawerOptionsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen; other items go to the base class.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class NavigationDrawerOptionsFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {
        /**
         * These keys name the rows and are also the cases of the switch in onPreferenceChange, so
         * a new row needs a matching case; switch cases need compile-time constants like these.
         */
        private static final String STARRED = "drawerStarredVisible";
        private static final String REMINDERS = "drawerRemindersVisible";
        private static final String FOLDERS = "drawerFoldersVisible";
        private static final String TRASH = "drawerTrashVisible";
        private static final String SETTINGS = "drawerSettingsVisible";
        private static final String SYNC_STATUS = "drawerSyncStatusVisible";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
            setPreferenceScreen(screen);
            // Each row gets its key, title and starting state, and this fragment is its change
            // listener.
            LaunchType d = LaunchType.Default;
            addCheckBox(screen, STARRED, R.string.drawer_option_starred, AppPreferences.isNavigationDrawerStarredVisible(d), this);
            addCheckBox(screen, REMINDERS, R.string.drawer_option_reminders, AppPreferences.isNavigationDrawerRemindersVisible(d), this);
            addCheckBox(screen, FOLDERS, R.string.drawer_option_folders, AppPreferences.isNavigationDrawerFoldersVisible(d), this);
            addCheckBox(screen, TRASH, R.string.drawer_option_trash, AppPreferences.isNavigationDrawerTrashVisible(d), this);
            addCheckBox(screen, SETTINGS, R.string.drawer_option_settings, AppPreferences.isNavigationDrawerSettingsVisible(d), this);
            addCheckBox(screen, SYNC_STATUS, R.string.drawer_option_sync_status, AppPreferences.isNavigationDrawerSyncStatusVisible(d), this);
        }

        /** Ignored while the screen waits for the login screen. */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Returning false rejects the change, so the checkbox keeps its old state and nothing
            // is stored.
            if (isHostLocked()) {
                return false;
            }
            Context context = getActivity();
            // The rows are checkboxes, whose new value arrives as a Boolean.
            boolean value = (Boolean) newValue;
            switch (preference.getKey()) {
                case STARRED: AppPreferences.setNavigationDrawerStarredVisible(value); break;
                case REMINDERS: AppPreferences.setNavigationDrawerRemindersVisible(value); break;
                case FOLDERS: AppPreferences.setNavigationDrawerFoldersVisible(value); break;
                case TRASH: AppPreferences.setNavigationDrawerTrashVisible(value); break;
                case SETTINGS: AppPreferences.setNavigationDrawerSettingsVisible(value); break;
                // Sync status returns here, so it sends only the sync status broadcast and not the
                // drawer update below; for example, unchecking it stores false and calls
                // sendSyncStatusVisibilityChanged once.
                case SYNC_STATUS:
                    AppPreferences.setNavigationDrawerSyncStatusVisible(value);
                    BroadcastSender.sendSyncStatusVisibilityChanged(context);
                    return true;
            }
            // Reached by the other five keys, and by any key without a case, which stores nothing
            // but still asks for a drawer update.
            BroadcastSender.sendNavigationDrawerUpdateRequired(context);
            return true;
        }
    }
}
