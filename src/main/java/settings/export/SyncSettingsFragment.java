/*
 * A settings screen of four checkboxes for the plain-text file export, setting whether date,
 * title, text and folder are written. onCreate inflates the XML, and setUpPreferences binds the
 * checkboxes and listens to them. It then fills in their checked states from AppPreferences, and
 * onPreferenceChange saves each toggle.
 */
package settings.export;

import app.about.AppPreferences;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import app.ui.BasePreferenceFragment;

import net.dalbetro.android.mynotes.R;

public class SyncSettingsFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {
    private CheckBoxPreference firstCheckBox;
    private CheckBoxPreference secondCheckBox;
    private CheckBoxPreference thirdCheckBox;
    private CheckBoxPreference fourthCheckBox;

    /**
     * All four lookups must finish before the listeners and updateAllCheckBoxes run, because both
     * dereference every field.
     */
    private void setUpPreferences() {
        firstCheckBox = (CheckBoxPreference) findPreference(getString(R.string.pref_key_text_file_date));
        secondCheckBox = (CheckBoxPreference) findPreference(getString(R.string.pref_key_text_file_title));
        thirdCheckBox = (CheckBoxPreference) findPreference(getString(R.string.pref_key_text_file_text));
        fourthCheckBox = (CheckBoxPreference) findPreference(getString(R.string.pref_key_text_file_folder));

        firstCheckBox.setOnPreferenceChangeListener(this);
        secondCheckBox.setOnPreferenceChangeListener(this);
        thirdCheckBox.setOnPreferenceChangeListener(this);
        fourthCheckBox.setOnPreferenceChangeListener(this);

        updateAllCheckBoxes();
    }

    private void updateAllCheckBoxes() {
        updateFirstCheckBox();
        updateSecondCheckBox();
        updateThirdCheckBox();
        updateFourthCheckBox();
    }

    /**
     * Each update copies one stored flag onto its checkbox. setChecked does not call the change
     * listener, so filling in the boxes does not write the same values back through
     * onPreferenceChange.
     */
    private void updateFirstCheckBox() {
        firstCheckBox.setChecked(AppPreferences.isExportToTextFileDateVisible());
    }

    private void updateSecondCheckBox() {
        secondCheckBox.setChecked(AppPreferences.isExportToTextFileTitleVisible());
    }

    private void updateThirdCheckBox() {
        thirdCheckBox.setChecked(AppPreferences.isExportToTextFileTextVisible());
    }

    private void updateFourthCheckBox() {
        fourthCheckBox.setChecked(AppPreferences.isExportToTextFileFolderVisible());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings_export_text);
        setUpPreferences();
    }

    /**
     * Runs on each user toggle before the checkbox changes. The new value arrives as a Boolean,
     * and since this always returns true, no change is refused.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == firstCheckBox) {
            AppPreferences.setExportToTextFileDateVisible((Boolean) newValue);
        } else if (preference == secondCheckBox) {
            AppPreferences.setExportToTextFileTitleVisible((Boolean) newValue);
        } else if (preference == thirdCheckBox) {
            AppPreferences.setExportToTextFileTextVisible((Boolean) newValue);
        } else if (preference == fourthCheckBox) {
            AppPreferences.setExportToTextFileFolderVisible((Boolean) newValue);
        }
        return true;
    }
}
