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

    private void bindPreferences() {
        fingerprintPreference = (CheckBoxPreference) findPreference(getString(R.string.preference_key_use_fingerprint));
        rememberPinPreference = (CheckBoxPreference) findPreference(getString(R.string.preference_key_remember_pin));
        hidePatternPreference = (CheckBoxPreference) findPreference(getString(R.string.preference_key_hide_pattern));
        hideCharsPreference = (CheckBoxPreference) findPreference(getString(R.string.preference_key_hide_characters));
        fingerprintPreference.setOnPreferenceChangeListener(this);
        rememberPinPreference.setOnPreferenceChangeListener(this);
        hidePatternPreference.setOnPreferenceChangeListener(this);
        hideCharsPreference.setOnPreferenceChangeListener(this);
        syncPreferences();
    }

    private void syncOptionalPreference() {
        hideCharsPreference.setChecked(settings.getHideCharacters());
    }

    private void syncPreferences() {
        syncRequiredPreferences();
        syncOptionalPreference();
    }

    private void syncRequiredPreferences() {
        fingerprintPreference.setChecked(settings.getUseFingerprint());
        rememberPinPreference.setChecked(settings.getRememberPin());
        hidePatternPreference.setChecked(settings.getHidePattern());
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
            settings.setUseFingerprint((Boolean) newValue);
        } else if (preference == rememberPinPreference) {
            settings.setRememberPin((Boolean) newValue);
        } else if (preference == hidePatternPreference) {
            settings.setHidePattern((Boolean) newValue);
        } else if (preference == hideCharsPreference) {
            settings.setHideCharacters((Boolean) newValue);
        }
        return true;
    }
}
