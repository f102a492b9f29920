/*
 * A preference screen with four checkboxes tied to boolean settings. onCreate inflates the XML,
 * then bindPreferences finds each box by its string key, registers this fragment as the change
 * listener, and copies the current setting values into the boxes. Each later toggle is written
 * straight back to a setting in onPreferenceChange.
 */
package app.lock.ui;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import app.R;
import app.ui.BasePreferenceFragment;

public class CheckBoxSettingsFragment extends BasePreferenceFragment
        implements Preference.OnPreferenceChangeListener {

    private CheckBoxPreference fingerprintPreference;
    private CheckBoxPreference hideCharsPreference;
    private CheckBoxPreference hidePatternPreference;
    private CheckBoxPreference rememberPinPreference;

    /**
     * Must run after addPreferencesFromResource; a key missing from the XML makes findPreference
     * return null, and the listener call below then fails.
     */
    private void bindPreferences() {
        fingerprintPreference = (CheckBoxPreference) findPreference(getString(R.string.preference_key_use_fingerprint));
        rememberPinPreference = (CheckBoxPreference) findPreference(getString(R.string.preference_key_remember_pin));
        hidePatternPreference = (CheckBoxPreference) findPreference(getString(R.string.preference_key_hide_pattern));
        hideCharsPreference = (CheckBoxPreference) findPreference(getString(R.string.preference_key_hide_characters));
        fingerprintPreference.setOnPreferenceChangeListener(this);
        rememberPinPreference.setOnPreferenceChangeListener(this);
        hidePatternPreference.setOnPreferenceChangeListener(this);
        hideCharsPreference.setOnPreferenceChangeListener(this);
        // Syncing comes after the listeners are attached; setChecked called from code does not
        // invoke OnPreferenceChangeListener, so this step does not write the values back.
        syncPreferences();
    }

    private void syncOptionalPreference() {
        hideCharsPreference.setChecked(settings.isAutoSyncing());
    }

    /**
     * Refreshes all four boxes from settings; bindPreferences is its only caller here.
     */
    private void syncPreferences() {
        syncRequiredPreferences();
        syncOptionalPreference();
    }

    /**
     * Each box reads a getter here and writes a separate setter in onPreferenceChange, so
     * remapping a box means changing both places together.
     */
    private void syncRequiredPreferences() {
        fingerprintPreference.setChecked(settings.isReadOnly());
        rememberPinPreference.setChecked(settings.isPasswordSet());
        hidePatternPreference.setChecked(settings.isPasswordEnabled());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_checkboxes);
        bindPreferences();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == fingerprintPreference) {
            settings.setAutoBackup((Boolean) newValue);
        } else if (preference == rememberPinPreference) {
            settings.setNotifications((Boolean) newValue);
        } else if (preference == hidePatternPreference) {
            settings.setSortReversed((Boolean) newValue);
        } else if (preference == hideCharsPreference) {
            settings.setHidden((Boolean) newValue);
        }
        return true;
    }
}
