/*
 * An export settings screen with two rows, one opening the plain-text export options and one the
 * HTML export options. Each row has an intent, so the preference framework starts its activity on
 * tap.
 */
package settings.export;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import app.ui.BasePreferenceFragment;

import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.settings.options.export.ExportToHtmlFileOptionsActivity;
import net.dalbetro.android.mynotes.controller.settings.options.export.ExportToTextFileOptionsActivity;

public class ExportFragment extends BasePreferenceFragment {
    private Preference textExportPreference;
    private Preference htmlExportPreference;

    private void setUpPreferences() {
        textExportPreference = findPreference(getString(R.string.pref_key_export_to_text_file));
        htmlExportPreference = findPreference(getString(R.string.pref_key_export_to_html_file));

        textExportPreference.setIntent(new Intent(getActivity(), ExportToTextFileOptionsActivity.class));
        htmlExportPreference.setIntent(new Intent(getActivity(), ExportToHtmlFileOptionsActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The XML must be inflated before setUpPreferences runs. Otherwise findPreference returns
        // null for keys not yet in the hierarchy, and the setIntent calls throw
        // NullPointerException.
        addPreferencesFromResource(R.xml.settings_options_export);
        setUpPreferences();
    }
}
