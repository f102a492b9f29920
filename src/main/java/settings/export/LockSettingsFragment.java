/*
 * A settings screen of four checkboxes that set whether date, title, text and folder appear in
 * HTML file exports. onCreate inflates the layout. setUpPreferences then looks up each checkbox,
 * registers this fragment as its change listener and loads its checked state from AppPreferences.
 * onPreferenceChange writes each user toggle back to the matching AppPreferences setter.
 */
package settings.export;

import app.about.AppPreferences;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import app.ui.BasePreferenceFragment;

import net.dalbetro.android.mynotes.R;

public class LockSettingsFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {
    private CheckBoxPreference firstCheckBox;
    private CheckBoxPreference secondCheckBox;
    private CheckBoxPreference thirdCheckBox;
    private CheckBoxPreference fourthCheckBox;

    /**
     * The casts assume each key maps to a CheckBoxPreference in the inflated XML. A missing key
     * gives null, and the listener calls below then throw NullPointerException.
     */
    private void setUpPreferences() {
        firstCheckBox = (CheckBoxPreference) findPreference(getString(R.string.pref_key_html_file_date));
        secondCheckBox = (CheckBoxPreference) findPreference(getString(R.string.pref_key_html_file_title));
        thirdCheckBox = (CheckBoxPreference) findPreference(getString(R.string.pref_key_html_file_text));
        fourthCheckBox = (CheckBoxPreference) findPreference(getString(R.string.pref_key_html_file_folder));

        firstCheckBox.setOnPreferenceChangeListener(this);
        secondCheckBox.setOnPreferenceChangeListener(this);
        thirdCheckBox.setOnPreferenceChangeListener(this);
        fourthCheckBox.setOnPreferenceChangeListener(this);

        updateAllCheckBoxes();
    }

    /**
     * Makes the checkboxes show the values stored in AppPreferences. It must run after all four
     * fields are assigned, since each update dereferences one of them.
     */
    private void updateAllCheckBoxes() {
        updateFirstCheckBox();
        updateSecondCheckBox();
        updateThirdCheckBox();
        updateFourthCheckBox();
    }

    private void updateFirstCheckBox() {
        firstCheckBox.setChecked(AppPreferences.isExportToHtmlFileDateVisible());
    }

    private void updateSecondCheckBox() {
        secondCheckBox.setChecked(AppPreferences.isExportToHtmlFileTitleVisible());
    }

    private void updateThirdCheckBox() {
        thirdCheckBox.setChecked(AppPreferences.isExportToHtmlFileTextVisible());
    }

    private void updateFourthCheckBox() {
        fourthCheckBox.setChecked(AppPreferences.isExportToHtmlFileFolderVisible());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings_export_html);
        setUpPreferences();
    }

    /**
     * CheckBoxPreference passes the new state as a Boolean, so the cast holds. Returning true lets
     * the checkbox take the new value. A preference that matches none of the four is ignored but
     * still accepted.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == firstCheckBox) {
            AppPreferences.setExportToHtmlFileDateVisible((Boolean) newValue);
        } else if (preference == secondCheckBox) {
            AppPreferences.setExportToHtmlFileTitleVisible((Boolean) newValue);
        } else if (preference == thirdCheckBox) {
            AppPreferences.setExportToHtmlFileTextVisible((Boolean) newValue);
        } else if (preference == fourthCheckBox) {
            AppPreferences.setExportToHtmlFileFolderVisible((Boolean) newValue);
        }
        return true;
    }
}
