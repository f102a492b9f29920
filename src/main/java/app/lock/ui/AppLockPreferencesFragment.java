/*
 * Builds the app-lock settings screen from a preference resource and keeps three of its entries in
 * step with the current lock type: the delay entry, the link to further settings and a biometric
 * or fingerprint checkbox. onCreate inflates the resource, binds the entries and sets up the delay
 * and more-settings entries. onStart refreshes the checkbox each time the fragment starts.
 * Clicking the delay entry opens a LockTypeDialog aimed at this fragment, whose onLockTypeSelected
 * callback refreshes the delay summary. Toggling the checkbox writes the new value through
 * setPasswordRequired.
 */
package app.lock.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import app.biometric.BiometricHelper;
import app.biometric.BiometricSupport;
import app.core.AppLockDelay;
import app.core.AppManager;
import app.core.LockType;
import app.ui.BasePreferenceFragment;

import net.dalbetro.android.mynotes.R;
import net.dalbetro.android.mynotes.controller.settings.security.AppLockMoreActivity;

public class AppLockPreferencesFragment extends BasePreferenceFragment
        implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, LockTypeDialog.LockTypeListener {
    private Preference delayPref;
    private Preference moreSettingsPref;
    /**
     * Set to null once it has been removed from its category, so every later refresh in onStart
     * skips it.
     */
    private CheckBoxPreference fingerprintPref;

    /**
     * Must run after the preference resource is inflated, since findPreference looks up each entry
     * by its key string. The more-settings entry gets an intent rather than a listener, so tapping
     * it opens AppLockMoreActivity directly.
     */
    private void bindPreferences() {
        delayPref = findPreference(getString(R.string.pref_app_lock_delay));
        moreSettingsPref = findPreference(getString(R.string.pref_more_settings));
        fingerprintPref = (CheckBoxPreference) findPreference(getString(R.string.pref_fingerprint));

        delayPref.setOnPreferenceClickListener(this);
        moreSettingsPref.setIntent(new Intent(getActivity(), AppLockMoreActivity.class));
        fingerprintPref.setOnPreferenceChangeListener(this);
    }

    private void updateDelayPref() {
        // With lock type None the entry is disabled and its summary is cleared, so no old delay
        // label stays on screen.
        final boolean enabled = AppManager.getInstance().getSettings().getLockType() != LockType.None;
        delayPref.setEnabled(enabled);
        if (enabled) {
            delayPref.setSummary(settings.getLockDelay().getLabel());
        } else {
            delayPref.setSummary("");
        }
    }

    private void updateMorePref() {
        moreSettingsPref.setEnabled(AppManager.getInstance().getSettings().getLockType() != LockType.None);
    }

    private void updateFingerprintPref() {
        if (fingerprintPref != null) {
            boolean isFingerprintCategoryEnabled = false;
            // The newer biometric path is tried first; the fingerprint-only path runs only where
            // isDeviceSupported is false.
            if (BiometricHelper.isDeviceSupported()) {
                if (AppManager.getInstance().getSettings().getLockType() != LockType.None) {
                    // 0: biometrics available, 11: no biometrics enrolled
                    final int authenticatorStatus = BiometricHelper.getAuthenticatorStatus(getActivity());
                    // Any other status leaves the category flag false, so the checkbox is removed
                    // further down.
                    if (authenticatorStatus == 0 || authenticatorStatus == 11) {
                        fingerprintPref.setTitle(getString(R.string.pref_text_biometrics));
                        // With status 11 the box is shown unchecked and disabled, with the
                        // not-enrolled summary.
                        fingerprintPref.setChecked(authenticatorStatus == 0 && AppManager.getInstance().getSettings().isNotesEmpty());
                        fingerprintPref.setEnabled(authenticatorStatus == 0);
                        if (authenticatorStatus == 11) {
                            fingerprintPref.setSummary(getString(R.string.biometrics_not_enrolled));
                        } else {
                            fingerprintPref.setSummary(getString(R.string.biometrics_enabled));
                        }
                        isFingerprintCategoryEnabled = true;
                    }
                }
            } else if (BiometricSupport.isFingerprintSupported() && AppManager.getInstance().getSettings().getLockType() != LockType.None) {
                @SuppressWarnings("deprecation")
                final boolean hasFingerprintHardware = BiometricSupport.hasFingerprintHardware(getActivity());
                // Without fingerprint hardware nothing is set and the flag stays false, so the
                // entry is dropped below.
                if (hasFingerprintHardware) {
                    final boolean canAuthenticate = BiometricSupport.hasEnrolled(getActivity());
                    fingerprintPref.setTitle(getString(R.string.enable_fingerprint));
                    fingerprintPref.setChecked(canAuthenticate && AppManager.getInstance().getSettings().isNotesEmpty());
                    fingerprintPref.setEnabled(canAuthenticate);
                    if (!canAuthenticate) {
                        fingerprintPref.setSummary(getString(R.string.not_enrolled));
                    } else {
                        fingerprintPref.setSummary("");
                    }
                    isFingerprintCategoryEnabled = true;
                }
            }
            final PreferenceCategory fingerprintSettings = (PreferenceCategory) findPreference(getString(R.string.pref_fingerprint_settings));
            // Remove the fingerprint preference when neither biometric nor fingerprint authentication applies.
            if (!isFingerprintCategoryEnabled && fingerprintSettings != null) {
                // After removal the field is nulled, so the checkbox stays gone for the life of
                // this fragment even if the lock type changes later.
                fingerprintSettings.removePreference(fingerprintPref);
                fingerprintPref = null;
            }
        }
    }

    @Override
    public void onLockTypeSelected(AppLockDelay appLockDelay) {
        updateDelayPref();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflation has to come before bindPreferences, which expects the entries to exist.
        addPreferencesFromResource(R.xml.prefs_appearance_lock);
        bindPreferences();
        updateDelayPref();
        updateMorePref();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == fingerprintPref) {
            // The cast is safe because only the checkbox registers this listener. Returning true
            // lets the framework keep the toggled state.
            settings.setPasswordRequired((Boolean) newValue);
        }
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Clicks do nothing while the host is locked, and the dialog opens only while isActive is
        // true. True is returned either way, so the click counts as handled.
        if (!isHostLocked()) {
            if (preference == delayPref) {
                if (isActive()) {
                    final LockTypeDialog delayDialog = LockTypeDialog.newInstance();
                    // The target fragment links the dialog to this fragment, which implements
                    // LockTypeListener.
                    delayDialog.setTargetFragment(this, 0);
                    delayDialog.show(getFragmentManager(), "appLockDelay");
                }
            }
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        updateFingerprintPref();
    }
}
