/*
 * A top-level options screen with five rows (navigation drawer, note list, note, widgets, export),
 * each opening its own options activity. onCreate inflates the XML and then attaches an intent to
 * every row. The preference framework starts that activity on tap, so no click listener is needed.
 */
package settings.options;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import app.ui.BasePreferenceFragment;

import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.settings.options.export.ExportOptionsActivity;
import net.dalbetro.android.mynotes.controller.settings.options.navigationdrawer.NavigationDrawerOptionsActivity;
import net.dalbetro.android.mynotes.controller.settings.options.note.NoteOptionsActivity;
import net.dalbetro.android.mynotes.controller.settings.options.notelist.NoteListOptionsActivity;
import net.dalbetro.android.mynotes.controller.settings.options.widgets.WidgetsOptionsActivity;

public class OptionsFragment extends BasePreferenceFragment {
    private Preference navigationDrawerPreference;
    private Preference noteListPreference;
    private Preference notePreference;
    private Preference widgetsPreference;
    private Preference exportPreference;

    /**
     * Each key must exist in the inflated XML. Otherwise findPreference returns null, and the
     * matching setIntent call below throws NullPointerException.
     */
    private void setUpPreferences() {
        navigationDrawerPreference = findPreference(getString(R.string.pref_key_navigation_drawer));
        noteListPreference = findPreference(getString(R.string.pref_key_note_list));
        notePreference = findPreference(getString(R.string.pref_key_note));
        widgetsPreference = findPreference(getString(R.string.pref_key_widgets));
        exportPreference = findPreference(getString(R.string.pref_key_export));

        // The intents are built from getActivity(), which this can use because onCreate runs after
        // the fragment is attached to its activity.
        navigationDrawerPreference.setIntent(new Intent(getActivity(), NavigationDrawerOptionsActivity.class));
        noteListPreference.setIntent(new Intent(getActivity(), NoteListOptionsActivity.class));
        notePreference.setIntent(new Intent(getActivity(), NoteOptionsActivity.class));
        widgetsPreference.setIntent(new Intent(getActivity(), WidgetsOptionsActivity.class));
        exportPreference.setIntent(new Intent(getActivity(), ExportOptionsActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setUpPreferences, which can only find the rows after this inflation
        // adds them to the hierarchy.
        addPreferencesFromResource(R.xml.settings_options);
        setUpPreferences();
    }
}
