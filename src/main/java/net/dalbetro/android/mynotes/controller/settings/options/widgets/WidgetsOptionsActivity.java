/*
 * Offers one option, the widgets' background color: a plain row built in code opens a color
 * picker, and the pick comes back to onColorSelected. That callback maps the color int to an
 * AccentColor, stores it in AppPreferences, relabels the row and sends the widgets update
 * broadcast. The fragment keeps the row in a field so the callback can relabel it.
 */
package net.dalbetro.android.mynotes.controller.settings.options.widgets;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import app.about.AppPreferences;
import app.about.BroadcastSender;
import app.core.AccentColor;
import app.ui.BasePreferenceFragment;
import app.ui.BaseToolbarActivity;
import app.ui.ColorPickerDialogFragment;

import net.dalbetro.android.mynotes.R;

/**
 * Widget options, opened from the options screen: the widgets' background color, picked in the
 * color picker. The tree holds no settings fragment for it, so the row is built in code over
 * AppPreferences; a change is stored at once.
 */
public class WidgetsOptionsActivity extends BaseToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);
        setupToolbar();
        setTitle(R.string.widgets_options_title);
        setHomeButtonEnabled(true);

        // Only on first creation; a recreated activity gets the fragment back from the fragment
        // manager, and adding again would stack a copy.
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

    public static class WidgetsOptionsFragment extends BasePreferenceFragment
            implements Preference.OnPreferenceClickListener, ColorPickerDialogFragment.ColorPickerListener {
        /**
         * Kept so onColorSelected can change the row's summary after a pick.
         */
        private Preference preference;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
            setPreferenceScreen(screen);

            preference = new Preference(getActivity());
            preference.setKey("widgetsBackgroundColor");
            // Not persistent: the color lives in AppPreferences, and the summary shows the enum
            // constant's name.
            preference.setPersistent(false);
            preference.setTitle(R.string.widgets_option_background);
            preference.setSummary(AppPreferences.getAppWidgetsBackgroundColor().name());
            preference.setOnPreferenceClickListener(this);
            screen.addPreference(preference);
        }

        /** Opens the color picker with the stored color checked; ignored while the screen waits for the login screen. */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Returns true either way, so the click counts as handled even when no picker opens.
            if (!isHostLocked()) {
                // Passes the title, the selectable colors, the stored color to preselect and the
                // app background's name.
                ColorPickerDialogFragment picker = ColorPickerDialogFragment.newInstance(getString(R.string.widgets_option_background),
                        AccentColor.getSecondaryColors(getActivity()),
                        AppPreferences.getAppWidgetsBackgroundColor().getSecondaryColor(getActivity()),
                        AppPreferences.getAppBackground().name());
                // Targets this fragment, which implements ColorPickerListener.
                picker.setTargetFragment(this, 0);
                picker.show(getFragmentManager(), "widgetsBackgroundColor");
            }
            return true;
        }

        /** The colors come in AccentColor.values() order; the widgets are redrawn with the new one. */
        @Override
        public void onColorSelected(int color) {
            int[] colors = AccentColor.getSecondaryColors(getActivity());
            // Maps the color int back to a constant by index: the first i with a matching color
            // picks AccentColor.values()[i]. A color that matches none is dropped: nothing is
            // stored, the summary stays and no broadcast goes out.
            for (int i = 0; i < colors.length; i++) {
                if (colors[i] == color) {
                    AppPreferences.setAppWidgetsBackgroundColor(AccentColor.values()[i]);
                    preference.setSummary(AccentColor.values()[i].name());
                    BroadcastSender.sendWidgetsUpdate(getActivity());
                    return;
                }
            }
        }

        @Override
        public boolean isBackgroundAllowed(String name) {
            return true;
        }
    }
}
