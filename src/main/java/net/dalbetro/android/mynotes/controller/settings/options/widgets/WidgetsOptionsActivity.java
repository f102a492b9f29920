package net.dalbetro.android.mynotes.controller.settings.options.widgets;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import app.about.AppPreferences;
import app.core.AccentColor;
import app.ui.BasePreferenceFragment;
import app.ui.BaseToolbarActivity;

import net.dalbetro.android.mynotes.R;

/**
 * Widget options, opened from the options screen: the widgets' background color. The tree holds
 * no settings fragment for it, so the row is built in code over AppPreferences; a change is stored
 * at once.
 */
public class WidgetsOptionsActivity extends BaseToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);
        setupToolbar();
        setTitle(R.string.widgets_options_title);
        setHomeButtonEnabled(true);

        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, new WidgetsOptionsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class WidgetsOptionsFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
            setPreferenceScreen(screen);

            AccentColor[] colors = AccentColor.values();
            CharSequence[] names = new CharSequence[colors.length];
            for (int i = 0; i < colors.length; i++) {
                names[i] = colors[i].name();
            }
            ListPreference preference = new ListPreference(getActivity());
            preference.setKey("widgetsBackgroundColor");
            preference.setPersistent(false);
            preference.setTitle(R.string.widgets_option_background);
            preference.setDialogTitle(R.string.widgets_option_background);
            preference.setEntries(names);
            preference.setEntryValues(names);
            screen.addPreference(preference);
            preference.setValue(AppPreferences.getAppWidgetsBackgroundColor().name());
            preference.setSummary(preference.getValue());
            preference.setOnPreferenceChangeListener(this);
        }

        /** Ignored while the screen waits for the login screen. */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (isHostReady()) {
                return false;
            }
            AppPreferences.setAppWidgetsBackgroundColor(AccentColor.valueOf((String) newValue));
            preference.setSummary((String) newValue);
            return true;
        }
    }
}
